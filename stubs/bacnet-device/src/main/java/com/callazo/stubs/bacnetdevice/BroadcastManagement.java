// Stand-in for the BBMD part of a BACnet/IP field device (BACnet Annex J.2 and J.5): what a real
// controller that is a BBMD keeps and answers, for the core's bbmd command in tests and tries.
package com.callazo.stubs.bacnetdevice;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The BVLC broadcast management functions of a device that is a BBMD: it keeps a broadcast
 * distribution table (Write- and Read-Broadcast-Distribution-Table) and a foreign device table
 * (Register-Foreign-Device, Read-Foreign-Device-Table, Delete-Foreign-Device-Table-Entry).
 * Foreign device entries expire after their time to live and the 30 seconds of grace J.5.2.3
 * adds. A request that cannot be done is answered with BVLC-Result and the function's NAK code.
 */
final class BroadcastManagement {
    static final int RESULT = 0x00;
    static final int WRITE_BDT = 0x01;
    static final int READ_BDT = 0x02;
    static final int READ_BDT_ACK = 0x03;
    static final int REGISTER_FOREIGN_DEVICE = 0x05;
    static final int READ_FDT = 0x06;
    static final int READ_FDT_ACK = 0x07;
    static final int DELETE_FDT_ENTRY = 0x08;
    private static final int GRACE_SECONDS = 30;

    /** Sends a BVLC message of the given function from the device's socket. */
    interface Sender {
        void send(SocketAddress to, int function, byte[] payload) throws IOException;
    }

    private final Sender sender;
    /** Entries of 10 octets: B/IP address (4), port (2), broadcast distribution mask (4). */
    private final List<byte[]> bdt = new ArrayList<>();
    /** By the foreign device's B/IP address: time to live (s) and the time of registration (ms). */
    private final Map<InetSocketAddress, long[]> fdt = new LinkedHashMap<>();

    BroadcastManagement(Sender sender) {
        this.sender = sender;
    }

    /** Whether the function is one of the management functions handled here. */
    static boolean handles(int function) {
        return function == WRITE_BDT || function == READ_BDT || function == REGISTER_FOREIGN_DEVICE
                || function == READ_FDT || function == DELETE_FDT_ENTRY;
    }

    /** Answers one management message; in holds what follows the BVLC header. */
    synchronized void handle(int function, Buffer in, InetSocketAddress from) throws IOException, CommException {
        int result;
        switch (function) {
            case WRITE_BDT:
                if (in.remaining() % 10 != 0) {
                    result = 0x0010;
                    break;
                }
                bdt.clear();
                while (in.remaining() >= 10)
                    bdt.add(in.readBytes(10));
                result = 0;
                break;
            case READ_BDT: {
                byte[] ack = new byte[bdt.size() * 10];
                for (int i = 0; i < bdt.size(); i++)
                    System.arraycopy(bdt.get(i), 0, ack, i * 10, 10);
                sender.send(from, READ_BDT_ACK, ack);
                return;
            }
            case REGISTER_FOREIGN_DEVICE:
                if (in.remaining() < 2) {
                    result = 0x0030;
                    break;
                }
                fdt.put(from, new long[]{((in.readByte() & 0xFF) << 8) | (in.readByte() & 0xFF), System.currentTimeMillis()});
                result = 0;
                break;
            case READ_FDT: {
                dropExpired();
                byte[] ack = new byte[fdt.size() * 10];
                int at = 0;
                long now = System.currentTimeMillis();
                for (Map.Entry<InetSocketAddress, long[]> e : fdt.entrySet()) {
                    System.arraycopy(mac(e.getKey()), 0, ack, at, 6);
                    long ttl = e.getValue()[0];
                    long remaining = Math.min(0xFFFF, ttl + GRACE_SECONDS - (now - e.getValue()[1]) / 1000);
                    ack[at + 6] = (byte) (ttl >> 8);
                    ack[at + 7] = (byte) ttl;
                    ack[at + 8] = (byte) (remaining >> 8);
                    ack[at + 9] = (byte) remaining;
                    at += 10;
                }
                sender.send(from, READ_FDT_ACK, ack);
                return;
            }
            case DELETE_FDT_ENTRY:
                dropExpired();
                result = in.remaining() >= 6 && fdt.remove(address(in.readBytes(6))) != null ? 0 : 0x0050;
                break;
            default:
                return;
        }
        sender.send(from, RESULT, new byte[]{(byte) (result >> 8), (byte) result});
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        fdt.values().removeIf(e -> (now - e[1]) / 1000 >= e[0] + GRACE_SECONDS);
    }

    private static byte[] mac(InetSocketAddress address) {
        byte[] ip = address.getAddress().getAddress();
        return new byte[]{ip[0], ip[1], ip[2], ip[3], (byte) (address.getPort() >> 8), (byte) address.getPort()};
    }

    private static InetSocketAddress address(byte[] mac) throws IOException {
        return new InetSocketAddress(java.net.InetAddress.getByAddress(new byte[]{mac[0], mac[1], mac[2], mac[3]}),
                ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF));
    }
}
