package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The BACnet/IP data link (Annex J: BVLC over UDP) and the network layer (clause 6: NPDU with
 * routing information and the Who-Is-Router-To-Network / I-Am-Router-To-Network messages). A MAC
 * address on BACnet/IP is the 4 octets of the IPv4 address followed by the 2 octets of the port.
 * Broadcasts go to the configured broadcast address. Stack event 2 is fired for every network a
 * router announces.
 */
public class BACnetNetLayer extends StackLayer {
    public static final int GLOBAL_NETWORK = 0xFFFF;

    private static final int BVLC_TYPE = 0x81;
    private static final int BVLC_FORWARDED_NPDU = 0x04;
    private static final int BVLC_ORIGINAL_UNICAST = 0x0A;
    private static final int BVLC_ORIGINAL_BROADCAST = 0x0B;

    /** Receives every application layer PDU with the address it came from. */
    public interface ApduReceiver {
        void receiveApdu(BACnetAddress source, byte[] apdu);
    }

    private final InetSocketAddress bindAddress;
    private final InetSocketAddress broadcastAddress;
    private final AddressBindingTable table;
    private volatile DatagramSocket socket;
    private volatile ApduReceiver receiver;
    private Thread receiveThread;

    public BACnetNetLayer(InetSocketAddress bindAddress, InetSocketAddress broadcastAddress, AddressBindingTable table) {
        this.bindAddress = bindAddress;
        this.broadcastAddress = broadcastAddress;
        this.table = table;
    }

    public void setApduReceiver(ApduReceiver receiver) {
        this.receiver = receiver;
    }

    public synchronized void start() throws CommException {
        if (socket != null) return;
        try {
            socket = new DatagramSocket(bindAddress);
            socket.setBroadcast(true);
        } catch (SocketException e) {
            throw new CommException("Cannot open BACnet/IP socket at " + bindAddress + ": " + e.getMessage(), 255, e);
        }
        final DatagramSocket s = socket;
        receiveThread = new Thread(() -> receiveLoop(s), "BACnet/IP receive " + s.getLocalPort());
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public boolean isStarted() {
        return socket != null;
    }

    /** The local port the stack listens at (0 before start). */
    public int getLocalPort() {
        DatagramSocket s = socket;
        return s == null ? 0 : s.getLocalPort();
    }

    /** The MAC address of this stack on its BACnet/IP network. */
    public byte[] getLocalMac() {
        DatagramSocket s = socket;
        InetAddress a = s != null ? s.getLocalAddress() : bindAddress.getAddress();
        return toMac(a, s != null ? s.getLocalPort() : bindAddress.getPort());
    }

    public static byte[] toMac(InetAddress address, int port) {
        byte[] ip = address.getAddress();
        return new byte[]{ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
    }

    public static InetSocketAddress fromMac(byte[] mac) throws CommException {
        if (mac.length != 6)
            throw new CommException("A BACnet/IP MAC address has 6 octets, not " + mac.length, 255);
        try {
            return new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOf(mac, 4)), ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF));
        } catch (IOException e) {
            throw new CommException("Bad IP address", 255, e);
        }
    }

    /* ------------------------------------------------------------------ sending */

    /**
     * Sends an APDU. dest null is a local broadcast, network 0xFFFF a global broadcast, network 0
     * the local network (an empty MAC broadcasts there), any other network goes through the router
     * known for it (or is broadcast with the destination network when none is known).
     */
    public void sendApdu(BACnetAddress dest, byte[] apdu, boolean expectingReply) throws CommException {
        Buffer npdu = new Buffer(apdu.length + 16);
        npdu.writeByte(0x01);
        InetSocketAddress to;
        if (dest == null || (dest.getNetwork() == 0 && dest.getMacAddress().length == 0)) {
            npdu.writeByte(expectingReply ? 0x04 : 0x00);
            to = broadcastAddress;
        } else if (dest.getNetwork() == 0) {
            npdu.writeByte(expectingReply ? 0x04 : 0x00);
            to = fromMac(dest.getMacAddress());
        } else {
            npdu.writeByte(0x20 | (expectingReply ? 0x04 : 0x00));
            npdu.writeBytesFromLong(dest.getNetwork(), 2, Buffer.Endian.Big);
            byte[] dadr = dest.getNetwork() == GLOBAL_NETWORK ? new byte[0] : dest.getMacAddress();
            npdu.writeByte(dadr.length);
            npdu.writeBytes(dadr);
            npdu.writeByte(255); // hop count
            BACnetRouterAddress router = dest.getNetwork() == GLOBAL_NETWORK ? null : table.getNetBinding(dest.getNetwork(), 0);
            to = router != null ? fromMac(router.getRouterAddress().getMacAddress()) : broadcastAddress;
        }
        npdu.writeBytes(apdu);
        send(to, npdu.getData(), to == broadcastAddress);
    }

    /**
     * Sends an NPDU as it is, in a BVLC frame of the function given, to the station (network 0
     * and its MAC) or as a broadcast (any other address, or null).
     */
    public void sendNpdu(BACnetAddress dest, int bvlcFunction, byte[] npdu) throws CommException {
        boolean broadcast = dest == null || dest.getNetwork() != 0 || dest.getMacAddress().length == 0;
        DatagramSocket s = socket;
        if (s == null)
            throw new CommException("The BACnet/IP stack is not started", 255);
        InetSocketAddress to = broadcast ? broadcastAddress : fromMac(dest.getMacAddress());
        byte[] frame = new byte[npdu.length + 4];
        frame[0] = (byte) BVLC_TYPE;
        frame[1] = (byte) bvlcFunction;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        System.arraycopy(npdu, 0, frame, 4, npdu.length);
        try {
            s.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException e) {
            throw new CommException("Cannot send to " + to + ": " + e.getMessage(), 255, e);
        }
    }

    /** Asks which routers reach the network; -1 asks for every network. */
    public void sendWhoIsRouter(int network) {
        Buffer npdu = new Buffer(8);
        npdu.writeByte(0x01);
        npdu.writeByte(0x80);
        npdu.writeByte(0x00);
        if (network >= 0)
            npdu.writeBytesFromLong(network, 2, Buffer.Endian.Big);
        try {
            send(broadcastAddress, npdu.getData(), true);
        } catch (CommException e) {
            e.printStackTrace();
        }
    }

    private void send(InetSocketAddress to, byte[] npdu, boolean broadcast) throws CommException {
        DatagramSocket s = socket;
        if (s == null)
            throw new CommException("The BACnet/IP stack is not started", 255);
        byte[] frame = new byte[npdu.length + 4];
        frame[0] = (byte) BVLC_TYPE;
        frame[1] = (byte) (broadcast ? BVLC_ORIGINAL_BROADCAST : BVLC_ORIGINAL_UNICAST);
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        System.arraycopy(npdu, 0, frame, 4, npdu.length);
        try {
            s.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException e) {
            throw new CommException("Cannot send to " + to + ": " + e.getMessage(), 255, e);
        }
    }

    /* ------------------------------------------------------------------ BVLC management (Annex J.2) */

    /** BVLC functions of the broadcast management messages. */
    public static final int BVLC_RESULT = 0x00;
    public static final int BVLC_WRITE_BDT = 0x01;
    public static final int BVLC_READ_BDT = 0x02;
    public static final int BVLC_READ_BDT_ACK = 0x03;
    public static final int BVLC_REGISTER_FOREIGN_DEVICE = 0x05;
    public static final int BVLC_READ_FDT = 0x06;
    public static final int BVLC_READ_FDT_ACK = 0x07;
    public static final int BVLC_DELETE_FDT_ENTRY = 0x08;

    /** Answers awaited from a station (by its socket address), one request at a time. */
    private final java.util.Map<InetSocketAddress, java.util.concurrent.BlockingQueue<byte[]>> pendingBvlc =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Sends a BVLC management message and waits for the station's answer (a BVLC-Result or an ACK).
     * @return the answer: its function in the first octet, then its payload
     * @throws CommException when the stack is not started or no answer comes within the time
     */
    public synchronized byte[] bvlcRequest(InetSocketAddress to, int function, byte[] payload, long timeoutMillis) throws CommException {
        java.util.concurrent.BlockingQueue<byte[]> answers = new java.util.concurrent.ArrayBlockingQueue<>(4);
        pendingBvlc.put(to, answers);
        try {
            sendBvlc(to, function, payload);
            byte[] answer = answers.poll(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (answer == null)
                throw new CommException("No answer from " + to + " to BVLC function " + function, 255);
            return answer;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommException("Interrupted waiting for " + to, 255, e);
        } finally {
            pendingBvlc.remove(to);
        }
    }

    private void sendBvlc(InetSocketAddress to, int function, byte[] payload) throws CommException {
        DatagramSocket s = socket;
        if (s == null)
            throw new CommException("The BACnet/IP stack is not started", 255);
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) BVLC_TYPE;
        frame[1] = (byte) function;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        try {
            s.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException e) {
            throw new CommException("Cannot send to " + to + ": " + e.getMessage(), 255, e);
        }
    }

    /**
     * Whether this station is a BBMD: it then keeps a broadcast distribution table and a foreign
     * device table and answers their management messages; otherwise it refuses them with the NAK
     * result codes of Annex J.2.1. (The tables are kept for management; broadcasts are not
     * forwarded.)
     */
    private volatile boolean bbmd;
    /** Broadcast distribution table: entries of 6 octets B/IP address and 4 octets mask. */
    private final java.util.List<byte[]> bdt = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Foreign device table: B/IP address (as text of its 6 octets) to time to live and registration time. */
    private final java.util.Map<String, long[]> fdt = new java.util.concurrent.ConcurrentHashMap<>();
    /** The grace period the standard adds to a foreign device's time to live, in seconds. */
    private static final int FD_GRACE_SECONDS = 30;

    public void setBbmd(boolean bbmd) {
        this.bbmd = bbmd;
    }

    public boolean isBbmd() {
        return bbmd;
    }

    private void handleBvlcManagement(int function, Buffer in, byte[] srcMac, InetSocketAddress from) throws CommException {
        int result;
        switch (function) {
            case BVLC_WRITE_BDT: {
                if (!bbmd || in.remaining() % 10 != 0) {
                    result = 0x0010;
                    break;
                }
                java.util.List<byte[]> entries = new java.util.ArrayList<>();
                while (in.remaining() >= 10)
                    entries.add(in.readBytes(10));
                bdt.clear();
                bdt.addAll(entries);
                result = 0;
                break;
            }
            case BVLC_READ_BDT: {
                if (!bbmd) {
                    result = 0x0020;
                    break;
                }
                Buffer ack = new Buffer(bdt.size() * 10);
                for (byte[] entry : bdt)
                    ack.writeBytes(entry);
                sendBvlc(from, BVLC_READ_BDT_ACK, Arrays.copyOf(ack.getData(), ack.getLength()));
                return;
            }
            case BVLC_REGISTER_FOREIGN_DEVICE: {
                if (!bbmd || in.remaining() < 2) {
                    result = 0x0030;
                    break;
                }
                long ttl = in.readSignedBytesIntoLong(2, Buffer.Endian.Big) & 0xFFFF;
                fdt.put(macKey(srcMac), new long[]{ttl, System.currentTimeMillis()});
                result = 0;
                break;
            }
            case BVLC_READ_FDT: {
                if (!bbmd) {
                    result = 0x0040;
                    break;
                }
                Buffer ack = new Buffer(fdt.size() * 10);
                long now = System.currentTimeMillis();
                for (java.util.Map.Entry<String, long[]> e : fdt.entrySet()) {
                    long remaining = e.getValue()[0] + FD_GRACE_SECONDS - (now - e.getValue()[1]) / 1000;
                    if (remaining <= 0) {
                        fdt.remove(e.getKey());
                        continue;
                    }
                    ack.writeBytes(macFromKey(e.getKey()));
                    ack.writeBytesFromLong(e.getValue()[0], 2, Buffer.Endian.Big);
                    ack.writeBytesFromLong(Math.min(remaining, 0xFFFF), 2, Buffer.Endian.Big);
                }
                sendBvlc(from, BVLC_READ_FDT_ACK, Arrays.copyOf(ack.getData(), ack.getLength()));
                return;
            }
            case BVLC_DELETE_FDT_ENTRY: {
                result = bbmd && in.remaining() >= 6 && fdt.remove(macKey(in.readBytes(6))) != null ? 0 : 0x0050;
                break;
            }
            default:
                return;
        }
        sendBvlc(from, BVLC_RESULT, new byte[]{(byte) (result >> 8), (byte) result});
    }

    private static String macKey(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static byte[] macFromKey(String key) {
        byte[] mac = new byte[key.length() / 2];
        for (int i = 0; i < mac.length; i++)
            mac[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        return mac;
    }

    /* ------------------------------------------------------------------ receiving */

    private void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[1600];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                if (s.isClosed()) return;
                continue;
            }
            try {
                receiveFrame(p);
            } catch (RuntimeException e) {
                // a malformed frame is dropped
            }
        }
    }

    private void receiveFrame(DatagramPacket p) throws CommException {
        Buffer in = new Buffer(p.getData(), p.getOffset(), p.getLength());
        if (in.readByte() != BVLC_TYPE) return;
        int function = in.readByte();
        in.skip(2);
        byte[] srcMac = toMac(p.getAddress(), p.getPort());
        if (function == BVLC_RESULT || function == BVLC_READ_BDT_ACK || function == BVLC_READ_FDT_ACK) {
            java.util.concurrent.BlockingQueue<byte[]> answers = pendingBvlc.get(new InetSocketAddress(p.getAddress(), p.getPort()));
            if (answers != null) {
                byte[] answer = new byte[in.remaining() + 1];
                answer[0] = (byte) function;
                System.arraycopy(in.readBytes(in.remaining()), 0, answer, 1, answer.length - 1);
                answers.offer(answer);
            }
            return;
        }
        if (function == BVLC_WRITE_BDT || function == BVLC_READ_BDT || function == BVLC_REGISTER_FOREIGN_DEVICE
                || function == BVLC_READ_FDT || function == BVLC_DELETE_FDT_ENTRY) {
            handleBvlcManagement(function, in, srcMac, new InetSocketAddress(p.getAddress(), p.getPort()));
            return;
        }
        if (function == BVLC_FORWARDED_NPDU)
            srcMac = in.readBytes(6);
        else if (function != BVLC_ORIGINAL_UNICAST && function != BVLC_ORIGINAL_BROADCAST)
            return;

        receiveNpdu(srcMac, in);
    }

    /**
     * Takes an NPDU (from its version octet on) as received from the station with the MAC address
     * on the local network.
     */
    public void receiveNpdu(byte[] srcMac, Buffer in) throws CommException {
        if (in.readByte() != 0x01) return; // NPDU version
        int control = in.readByte();
        if ((control & 0x20) != 0) { // DNET present: skip it, we are no router
            in.skip(2);
            in.skip(in.readByte());
        }
        BACnetAddress source = new BACnetAddress(0, srcMac);
        if ((control & 0x08) != 0) {
            int snet = (int) in.readSignedBytesIntoLong(2, Buffer.Endian.Big) & 0xFFFF;
            byte[] sadr = in.readBytes(in.readByte());
            source = new BACnetAddress(snet, sadr);
            if (table.getNetBinding(snet, 0) == null)
                table.addNetBinding(new BACnetRouterAddress(snet, new BACnetAddress(0, srcMac)), false);
        }
        if ((control & 0x20) != 0)
            in.readByte(); // hop count
        if ((control & 0x80) != 0) {
            int type = in.readByte();
            if (type >= 0x80) in.skip(2);
            if (type == 0x01) { // I-Am-Router-To-Network
                while (in.remaining() >= 2) {
                    int net = (int) in.readSignedBytesIntoLong(2, Buffer.Endian.Big) & 0xFFFF;
                    BACnetRouterAddress router = new BACnetRouterAddress(net, new BACnetAddress(0, srcMac));
                    table.addNetBinding(router, false);
                    fireStackEvent(StackListener.ROUTER_BINDING, router);
                }
            }
            return;
        }
        ApduReceiver r = receiver;
        if (r != null)
            r.receiveApdu(source, in.readBytes(in.remaining()));
    }
}
