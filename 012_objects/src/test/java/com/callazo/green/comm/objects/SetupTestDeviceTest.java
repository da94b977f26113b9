/*
 * Builds a test device from a properties set and a directory of files, then reads it back over
 * loopback BACnet to check that setup lists every configured object and carries their properties.
 * A second test checks that setup refuses a non-numeric vendor id.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SetupTestDeviceTest {
    @TempDir
    Path dir;

    @Test
    void setupLoadsDevicePropertiesObjectsAndFileObjects() throws Exception {
        // The file name gives file object instance 12 named Valve, while readme.txt yields no
        // object: the object list below holds only one file object.
        Files.write(dir.resolve("Valve_File_12.bin"), new byte[]{1, 2, 3});
        Files.write(dir.resolve("readme.txt"), new byte[]{9});
        Properties p = new Properties();
        p.setProperty("Description", "bench device");
        p.setProperty("Model_Name", "SIM-1");
        // The blank after the comma shows instance lists tolerate surrounding spaces; instance 1
        // gets no properties yet still appears in the object list.
        p.setProperty("AV.instances", "1, 5");
        p.setProperty("AV.5.Object_Name", "Supply Temp");
        p.setProperty("AV.5.Present_Value", "21.5");
        p.setProperty("MSV.instances", "2");

        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer list = rig.read(TestDeviceRig.DEVICE, 76, -1);
            List<Integer> ids = new ArrayList<>();
            while (list.hasMore())
                ids.add(list.decodeObjectId(-1));
            // The expected list fixes the order: the device first, then the analog values by
            // instance, then the multi-state value, and the file object last.
            assertEquals(List.of(TestDeviceRig.DEVICE, BACnet.makeObjid(2, 1), BACnet.makeObjid(2, 5),
                    BACnet.makeObjid(19, 2), BACnet.makeObjid(10, 12)), ids);

            assertEquals("bench device", rig.read(TestDeviceRig.DEVICE, 28, -1).decodeCharacterString(-1));
            assertEquals("SIM-1", rig.read(TestDeviceRig.DEVICE, 70, -1).decodeCharacterString(-1));
            // Reads the same Description straight from the device object, without going through
            // the client stack.
            assertEquals("bench device", rig.device.tsProperty(28, -1));
            assertEquals("Supply Temp", rig.read(BACnet.makeObjid(2, 5), 77, -1).decodeCharacterString(-1));
            assertEquals(21.5f, rig.read(BACnet.makeObjid(2, 5), 85, -1).decodeReal(-1));
            assertEquals("Valve", rig.read(BACnet.makeObjid(10, 12), 77, -1).decodeCharacterString(-1));
            // Property 42 of the file object reports 3, the byte count written to
            // Valve_File_12.bin.
            assertEquals(3, rig.read(BACnet.makeObjid(10, 12), 42, -1).decodeUnsigned(-1));
        }
    }

    @Test
    void setupWithANonNumericVendorIdFails() {
        Properties p = new Properties();
        p.setProperty("Vendor_Id", "ACME");
        BACnetTestDeviceSpec device = new BACnetTestDeviceSpec(TestDeviceRig.INSTANCE, "TestDevice", 24, new AddressBindingTable());
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // The stack is never started here; init alone lets setupTestDevice reach the server and
        // throw on the vendor id.
        BACnetProtocol stack = new BACnetProtocol(device, 24, loopback, loopback);
        device.init(stack);
        assertThrows(IllegalStateException.class, () -> device.setupTestDevice(stack.getServer(), dir.toFile(), p));
    }
}
