package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetDataLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The RNet data link of a BACnet stack: a byte stream to the RNet link (a socket at the link's
 * address) that carries BACnet NPDUs in frames laid out as BACnet MS/TP frames (preamble 55 FF,
 * frame type, destination MAC, source MAC, data length (2 octets), header CRC, data, data CRC
 * (2 octets, low first), with MS/TP's CRCs), of frame type 0xB5. Each station has a one-octet MAC
 * address; 255 reaches every station. The link has a current network (set with setNetwork, e.g.
 * by "rnet here"): the network and MAC address of the module it is connected to. Nothing is sent
 * while no network is set. With force, frames to the module go to 255, so the connected module
 * takes them whatever its address.
 */
public class BACnetDataLinkRnet extends BACnetDataLink {
    /** The frame type of BACnet data frames. */
    public static final int FRAME_BACNET_DATA = 0xB5;
    /** The MAC address that reaches every station. */
    public static final int BROADCAST_MAC = 255;
    private static final int MAX_DATA = 501;

    private final InetSocketAddress linkAddress;
    private final int myMac;
    private final Layer layer;
    private volatile Socket socket;
    private volatile int network = -1;
    private volatile byte[] mac;
    private volatile boolean force;

    /** The frame being put together from received bytes. */
    private final byte[] frame = new byte[8 + MAX_DATA + 2];
    private int frameLength;

    /**
     * @param linkAddress where the RNet link listens
     * @param myMac       this station's MAC address on RNet
     * @param table       the stack's binding table
     */
    public static BACnetDataLinkRnet create(InetSocketAddress linkAddress, int myMac, AddressBindingTable table) {
        return new BACnetDataLinkRnet(new Layer(table), linkAddress, myMac);
    }

    private BACnetDataLinkRnet(Layer layer, InetSocketAddress linkAddress, int myMac) {
        super(layer);
        this.layer = layer;
        this.linkAddress = linkAddress;
        this.myMac = myMac;
        layer.link = this;
    }

    /** The network layer that sends through this link. */
    public BACnetNetLayer getNetLayer() {
        return layer;
    }

    // ---- the current network

    /** The network of the module the link reaches; -1 when none is set. */
    public int getNetwork() {
        return network;
    }

    /** The module's MAC address; null when no network is set. */
    public byte[] getMac() {
        byte[] m = mac;
        return m == null ? null : m.clone();
    }

    public boolean isForce() {
        return force;
    }

    /** Sets the network and MAC address of the module the link reaches. */
    public synchronized void setNetwork(int network, byte[] mac, boolean force) {
        this.network = network;
        this.mac = mac.clone();
        this.force = force;
    }

    /** Clears the current network: nothing is sent until one is set again. */
    public synchronized void clear() {
        network = -1;
        mac = null;
        force = false;
    }

    // ---- the link

    synchronized void connect() throws CommException {
        if (socket != null)
            return;
        final Socket s = new Socket();
        try {
            s.connect(linkAddress, 5000);
        } catch (IOException e) {
            throw new CommException("Cannot reach the RNet link at " + linkAddress + ": " + e.getMessage(), 255, e);
        }
        socket = s;
        Thread reader = new Thread(() -> readLoop(s), "RNet link " + linkAddress);
        reader.setDaemon(true);
        reader.start();
    }

    synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
            socket = null;
        }
    }

    private void readLoop(Socket s) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0)
                push(buf, n);
        } catch (IOException e) {
            // the link went away
        }
        try {
            s.close();
        } catch (IOException e) {
            // closed anyway
        }
        synchronized (this) {
            if (socket == s)
                socket = null;
        }
    }

    /**
     * Takes bytes as received from the link: complete frames for this station (or every station)
     * with good CRCs go up the stack as NPDUs from their source MAC; anything else is dropped.
     */
    public synchronized void push(byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xFF;
            if (frameLength == 0 && b != 0x55)
                continue;
            if (frameLength == 1 && b != 0xFF) {
                frameLength = b == 0x55 ? 1 : 0;
                continue;
            }
            frame[frameLength++] = (byte) b;
            if (frameLength == 8) {
                int dataLength = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
                if (headerCrc(frame, 2, 5) != (frame[7] & 0xFF) || dataLength > MAX_DATA) {
                    frameLength = 0;
                    continue;
                }
            }
            if (frameLength >= 8) {
                int dataLength = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
                if (frameLength == 8 + dataLength + (dataLength > 0 ? 2 : 0)) {
                    frameLength = 0;
                    received(dataLength);
                }
            }
        }
    }

    private void received(int dataLength) {
        int type = frame[2] & 0xFF;
        int dest = frame[3] & 0xFF;
        if (type != FRAME_BACNET_DATA || dataLength == 0 || (dest != myMac && dest != BROADCAST_MAC))
            return;
        int crc = dataCrc(frame, 8, dataLength);
        if ((frame[8 + dataLength] & 0xFF) != (crc & 0xFF) || (frame[9 + dataLength] & 0xFF) != (crc >> 8))
            return;
        try {
            layer.receiveNpdu(new byte[]{frame[4]}, new Buffer(frame, 8, dataLength));
        } catch (RuntimeException e) {
            // a malformed NPDU is dropped
        }
    }

    /** Sends the NPDU in a BACnet data frame to the MAC address. */
    void sendFrame(int destMac, byte[] npdu) throws CommException {
        Socket s = socket;
        if (s == null)
            throw new CommException("The RNet link at " + linkAddress + " is not connected", 255);
        if (network < 0)
            throw new CommException("No RNet network is set (rnet here)", 255);
        if (npdu.length > MAX_DATA)
            throw new CommException("An NPDU of " + npdu.length + " octets does not fit an RNet frame", 255);
        byte[] f = new byte[8 + npdu.length + 2];
        f[0] = 0x55;
        f[1] = (byte) 0xFF;
        f[2] = (byte) FRAME_BACNET_DATA;
        f[3] = (byte) destMac;
        f[4] = (byte) myMac;
        f[5] = (byte) (npdu.length >> 8);
        f[6] = (byte) npdu.length;
        f[7] = (byte) headerCrc(f, 2, 5);
        System.arraycopy(npdu, 0, f, 8, npdu.length);
        int crc = dataCrc(npdu, 0, npdu.length);
        f[8 + npdu.length] = (byte) crc;
        f[9 + npdu.length] = (byte) (crc >> 8);
        try {
            OutputStream out = s.getOutputStream();
            synchronized (out) {
                out.write(f);
                out.flush();
            }
        } catch (IOException e) {
            throw new CommException("Cannot send on the RNet link at " + linkAddress + ": " + e.getMessage(), 255, e);
        }
    }

    /** The MAC a frame to the station goes to: 255 for a broadcast, or for the module when forced. */
    int macFor(byte[] stationMac) {
        byte[] m = mac;
        if (stationMac == null || stationMac.length == 0)
            return BROADCAST_MAC;
        if (force && m != null && (m[0] & 0xFF) == (stationMac[0] & 0xFF))
            return BROADCAST_MAC;
        return stationMac[0] & 0xFF;
    }

    /** The MS/TP header CRC of the octets. */
    static int headerCrc(byte[] b, int offset, int length) {
        int crc = 0xFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= b[i] & 0xFF;
            crc = crc ^ (crc << 1) ^ (crc << 2) ^ (crc << 3) ^ (crc << 4) ^ (crc << 5) ^ (crc << 6) ^ (crc << 7);
            crc = (crc & 0xFE) ^ ((crc >> 8) & 1);
        }
        return ~crc & 0xFF;
    }

    /** The MS/TP data CRC of the octets. */
    static int dataCrc(byte[] b, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            int x = (crc ^ b[i]) & 0xFF;
            x ^= (x << 4) & 0xFF;
            crc = ((crc >> 8) ^ (x << 8) ^ (x << 3) ^ (x >> 4)) & 0xFFFF;
        }
        return ~crc & 0xFFFF;
    }

    /** The network layer of a stack on the RNet link: every station is on the link's local network. */
    private static final class Layer extends BACnetNetLayer {
        private BACnetDataLinkRnet link;

        Layer(AddressBindingTable table) {
            super(null, null, table);
        }

        @Override
        public synchronized void start() throws CommException {
            link.connect();
        }

        @Override
        public synchronized void stop() {
            link.disconnect();
        }

        @Override
        public boolean isStarted() {
            return link.socket != null;
        }

        @Override
        public int getLocalPort() {
            return -1;
        }

        @Override
        public byte[] getLocalMac() {
            return new byte[]{(byte) link.myMac};
        }

        @Override
        public void sendApdu(BACnetAddress dest, byte[] apdu, boolean expectingReply) throws CommException {
            Buffer npdu = new Buffer(apdu.length + 16);
            npdu.writeByte(0x01);
            int to;
            if (dest == null || dest.getNetwork() == 0) {
                npdu.writeByte(expectingReply ? 0x04 : 0x00);
                to = link.macFor(dest == null ? null : dest.getMacAddress());
            } else {
                // a remote network is reached through the module, which routes it
                npdu.writeByte(0x20 | (expectingReply ? 0x04 : 0x00));
                npdu.writeBytesFromLong(dest.getNetwork(), 2, Buffer.Endian.Big);
                byte[] dadr = dest.getNetwork() == GLOBAL_NETWORK ? new byte[0] : dest.getMacAddress();
                npdu.writeByte(dadr.length);
                npdu.writeBytes(dadr);
                npdu.writeByte(255);
                to = link.macFor(link.mac);
            }
            npdu.writeBytes(apdu);
            link.sendFrame(to, npdu.getData());
        }

        @Override
        public void sendNpdu(BACnetAddress dest, int bvlcFunction, byte[] npdu) throws CommException {
            link.sendFrame(dest == null || dest.getNetwork() != 0 ? BROADCAST_MAC : link.macFor(dest.getMacAddress()), npdu);
        }

        @Override
        public void sendWhoIsRouter(int network) {
            Buffer npdu = new Buffer(8);
            npdu.writeByte(0x01);
            npdu.writeByte(0x80);
            npdu.writeByte(0x00);
            if (network >= 0)
                npdu.writeBytesFromLong(network, 2, Buffer.Endian.Big);
            try {
                link.sendFrame(BROADCAST_MAC, npdu.getData());
            } catch (CommException e) {
                // nothing is sent while the link is down or no network is set
            }
        }
    }
}
