/*
 * Checks that the device answers a Who-Is, sent as a raw UDP datagram on loopback, with an I-Am
 * carrying the configured vendor id. It also checks that the device stays silent when the Who-Is
 * range excludes its instance.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IAmTest {
    @TempDir
    Path dir;

    /** Sends a Who-Is (with limits when given) as a BACnet/IP frame and returns the APDU answered. */
    private static byte[] whoIs(DatagramSocket s, int port, int low, int high) throws Exception {
        ASNBuffer apdu = new ASNBuffer(16);
        // 0x10 marks an unconfirmed request and 8 is its service choice; the optional [0] and [1]
        // limits follow only when low is not negative.
        apdu.writeByte(0x10);
        apdu.writeByte(8);
        if (low >= 0) {
            apdu.encodeUnsigned(0, low);
            apdu.encodeUnsigned(1, high);
        }
        byte[] a = apdu.getData();
        // Six header bytes precede the APDU, four for BACnet/IP and two for the network layer;
        // frame[2] stays 0, so the single length byte at frame[3] limits this helper to frames
        // under 256 bytes.
        byte[] frame = new byte[a.length + 6];
        frame[0] = (byte) 0x81;
        frame[1] = 0x0B;
        frame[3] = (byte) frame.length;
        frame[4] = 0x01;
        System.arraycopy(a, 0, frame, 6, a.length);
        s.send(new DatagramPacket(frame, frame.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
        s.receive(in);
        // The reply is assumed to carry the same six-byte prefix, which is cut off here.
        return Arrays.copyOfRange(in.getData(), 6, in.getLength());
    }

    @Test
    void iAmCarriesTheConfiguredVendorId() throws Exception {
        Properties p = new Properties();
        p.setProperty("Vendor_Id", "777");
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p);
             DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            s.setSoTimeout(2000);
            int port = rig.deviceStack.getNetLayer().getLocalPort();
            ASNBuffer iam = new ASNBuffer(whoIs(s, port, -1, -1));
            assertEquals(0x10, iam.readByte());
            assertEquals(0, iam.readByte());
            assertEquals(TestDeviceRig.DEVICE, iam.decodeObjectId(-1));
            // The I-Am fields in order are the device id, 1476, 3, and then the vendor id from the
            // Vendor_Id setting.
            assertEquals(1476, iam.decodeUnsigned(-1));
            assertEquals(3, iam.decodeEnumerated(-1));
            assertEquals(777, iam.decodeUnsigned(-1));

            // A shorter timeout keeps the expected silence quick; the range starts one above the
            // device's instance, so the device must not reply.
            s.setSoTimeout(300);
            int outside = TestDeviceRig.INSTANCE + 1;
            assertThrows(SocketTimeoutException.class, () -> whoIs(s, port, outside, outside + 10));
        }
    }
}
