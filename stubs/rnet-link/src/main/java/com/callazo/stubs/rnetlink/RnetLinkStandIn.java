// Stand-in: the RNet link of a field module, at the far end of the server's RNet connection.
package com.callazo.stubs.rnetlink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * An RNet link on a loopback TCP port: the module at its far end has a one-octet MAC address on
 * RNet and is a BACnet device, reached here at a BACnet/IP address (e.g. the BACnet device
 * stand-in). The link takes frames laid out as BACnet MS/TP frames (55 FF, frame type, destination,
 * source, length (2 octets), header CRC, data, data CRC (2 octets, low first)) of frame type 0xB5;
 * those for its MAC address or for every station (255) with good CRCs have their NPDU passed to the
 * device in a BVLC Original-Unicast-NPDU, and what the device sends back (its BVLC unicasts and
 * broadcasts) goes back to the station that sent last, framed the same way, from the module's MAC.
 * One station is connected at a time.
 */
public class RnetLinkStandIn {
    static final int FRAME_BACNET_DATA = 0xB5;
    static final int BROADCAST_MAC = 255;

    private final int mac;
    private final InetSocketAddress device;
    private final ServerSocket server;
    private final DatagramSocket udp;
    private volatile Socket station;
    private volatile int stationMac = BROADCAST_MAC;
    private volatile boolean running;

    public RnetLinkStandIn(int tcpPort, int mac, InetSocketAddress device) throws IOException {
        this.mac = mac;
        this.device = device;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(tcpPort, 1, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        running = true;
        thread("RNet link accept", this::acceptLoop);
        thread("RNet link device", this::deviceLoop);
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // closed anyway
        }
        udp.close();
        Socket s = station;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                station = s;
                readFrames(s);
            } catch (IOException e) {
                // the station went away, or the link stops
            }
        }
    }

    /** Reads frames from the station until it goes away. */
    private void readFrames(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        byte[] header = new byte[6];
        while (true) {
            int b = in.read();
            if (b < 0)
                return;
            if (b != 0x55)
                continue;
            b = in.read();
            while (b == 0x55)
                b = in.read();
            if (b < 0)
                return;
            if (b != 0xFF)
                continue;
            readFully(in, header);
            int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
            if (headerCrc(header, 5) != (header[5] & 0xFF))
                continue;
            byte[] data = new byte[length];
            readFully(in, data);
            byte[] crc = new byte[length > 0 ? 2 : 0];
            readFully(in, crc);
            int dest = header[1] & 0xFF;
            if ((header[0] & 0xFF) != FRAME_BACNET_DATA || length == 0 || (dest != mac && dest != BROADCAST_MAC))
                continue;
            int c = dataCrc(data);
            if ((crc[0] & 0xFF) != (c & 0xFF) || (crc[1] & 0xFF) != (c >> 8))
                continue;
            stationMac = header[2] & 0xFF;
            byte[] bvlc = new byte[data.length + 4];
            bvlc[0] = (byte) 0x81;
            bvlc[1] = 0x0A;
            bvlc[2] = (byte) (bvlc.length >> 8);
            bvlc[3] = (byte) bvlc.length;
            System.arraycopy(data, 0, bvlc, 4, data.length);
            udp.send(new DatagramPacket(bvlc, bvlc.length, device));
        }
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        int at = 0;
        while (at < b.length) {
            int n = in.read(b, at, b.length - at);
            if (n < 0)
                throw new IOException("end of stream");
            at += n;
        }
    }

    /** Passes the NPDUs the device sends on to the station. */
    private void deviceLoop() {
        byte[] buf = new byte[1600];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue;
            }
            int function = buf[1] & 0xFF;
            if (p.getLength() < 5 || (buf[0] & 0xFF) != 0x81 || (function != 0x0A && function != 0x0B))
                continue;
            byte[] npdu = new byte[p.getLength() - 4];
            System.arraycopy(buf, 4, npdu, 0, npdu.length);
            sendToStation(function == 0x0B ? BROADCAST_MAC : stationMac, npdu, p.getSocketAddress());
        }
    }

    private void sendToStation(int dest, byte[] npdu, SocketAddress from) {
        Socket s = station;
        if (s == null)
            return;
        byte[] f = new byte[8 + npdu.length + 2];
        f[0] = 0x55;
        f[1] = (byte) 0xFF;
        f[2] = (byte) FRAME_BACNET_DATA;
        f[3] = (byte) dest;
        f[4] = (byte) mac;
        f[5] = (byte) (npdu.length >> 8);
        f[6] = (byte) npdu.length;
        byte[] header = new byte[5];
        System.arraycopy(f, 2, header, 0, 5);
        f[7] = (byte) headerCrc(header, 5);
        System.arraycopy(npdu, 0, f, 8, npdu.length);
        int c = dataCrc(npdu);
        f[8 + npdu.length] = (byte) c;
        f[9 + npdu.length] = (byte) (c >> 8);
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write(f);
                out.flush();
            }
        } catch (IOException e) {
            // the station went away
        }
    }

    /** MS/TP's header CRC over the first length octets. */
    static int headerCrc(byte[] b, int length) {
        int crc = 0xFF;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xFF;
            crc = crc ^ (crc << 1) ^ (crc << 2) ^ (crc << 3) ^ (crc << 4) ^ (crc << 5) ^ (crc << 6) ^ (crc << 7);
            crc = (crc & 0xFE) ^ ((crc >> 8) & 1);
        }
        return ~crc & 0xFF;
    }

    /** MS/TP's data CRC. */
    static int dataCrc(byte[] b) {
        int crc = 0xFFFF;
        for (byte value : b) {
            int x = (crc ^ value) & 0xFF;
            x ^= (x << 4) & 0xFF;
            crc = ((crc >> 8) ^ (x << 8) ^ (x << 3) ^ (x >> 4)) & 0xFFFF;
        }
        return ~crc & 0xFFFF;
    }
}
