/*
 * Checks confirmed services of a device in a TestDeviceRig that has one analog value with present
 * value 4.5. The services covered are ReadPropertyMultiple with property expansion and
 * per-property errors, atomic file write and read, reinitialize with warm and cold start, object
 * creation, and ReadRange over a trend log buffer. Most requests are built as raw ASN buffers,
 * sent through rig.confirmed with the service number, and their answers decoded field by field in
 * service order.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ReadPropertyMultipleResultIterator;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The confirmed services the test device registers in init. */
class ServicesTest {
    private static final int AV1 = BACnet.makeObjid(2, 1);
    private static final int FILE7 = BACnet.makeObjid(10, 7);
    private static final int TL1 = BACnet.makeObjid(20, 1);

    @TempDir
    Path dir;

    /**
     * Each test starts from this analog value at 4.5, which the ReadPropertyMultiple and ReadRange
     * checks expect to see.
     */
    private Properties props() {
        Properties p = new Properties();
        p.setProperty("AV.instances", "1");
        p.setProperty("AV.1.Present_Value", "4.5");
        return p;
    }

    @Test
    void readPropertyMultipleExpandsAllAndReportsErrorsPerProperty() throws Exception {
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), props())) {
            List<Object> objects = new ArrayList<>();
            // Property 8 asks for all properties of AV 1; the second container asks the device for
            // 77 and for 4153, which has no Serial_Number setting here and so must fail.
            objects.add(new BACnetMultiplePropertyContainer(BACnet.intToString(TestDeviceRig.DEVICE), BACnet.intToString(AV1),
                    List.of(new PropertyData(8, -1, -1))));
            objects.add(new BACnetMultiplePropertyContainer(BACnet.intToString(TestDeviceRig.DEVICE), BACnet.intToString(TestDeviceRig.DEVICE),
                    List.of(new PropertyData(77, -1, -1), new PropertyData(4153, -1, -1))));
            // The answer is left in the first container's buffer, which the iterator below reads.
            rig.processor.processRequest(new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY_MULTIPLE, 0, objects, null));

            ReadPropertyMultipleResultIterator it = new ReadPropertyMultipleResultIterator(
                    (ASNBuffer) ((BACnetMultiplePropertyContainer) objects.get(0)).getBuffer());
            List<Integer> avProps = new ArrayList<>();
            float pv = 0;
            // Collects AV 1 properties until the iterator reaches another object's entry, so the
            // loop stops with the iterator already on the device's name entry, which is checked
            // without another next call.
            while (it.next() && it.getObjectIdentifier() == AV1) {
                avProps.add(it.getPropertyIdentifier());
                if (it.getPropertyIdentifier() == 85)
                    pv = it.getValueBuffer().decodeReal(-1);
            }
            assertTrue(avProps.containsAll(List.of(75, 77, 79, 85, 111, 36, 81, 117, 87, 104, 28)), avProps.toString());
            assertEquals(4.5f, pv);
            assertEquals(77, it.getPropertyIdentifier());
            assertEquals("TestDevice", it.getValueBuffer().decodeCharacterString(-1));
            assertTrue(it.next());
            // The error is kept per property: the entry exists, but reading its value throws
            // unknown property, while the entries before it decoded normally.
            BACnetErrorException e = assertThrows(BACnetErrorException.class, it::getValueBuffer);
            assertSame(BACnetErrorException.ERROR_UNKNOWN_PROPERTY, e.getErrorCode());
        }
    }

    @Test
    void atomicWriteThenReadFile() throws Exception {
        Files.write(dir.resolve("Config_File_7.bin"), new byte[]{10, 20, 30, 40});
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), props())) {
            ASNBuffer w = new ASNBuffer(16);
            w.encodeObjectId(-1, FILE7);
            w.encodeOpen(0);
            // Start -1 appends to the four bytes already in the file, so the acknowledged start
            // position is 4, the old length.
            w.encodeInteger(-1, -1); // append
            w.encodeOctetString(-1, new byte[]{50, 60}, 2);
            w.encodeClose(0);
            assertEquals(4, rig.confirmed(7, w).decodeInteger(0));

            ASNBuffer r = new ASNBuffer(16);
            r.encodeObjectId(-1, FILE7);
            r.encodeOpen(0);
            r.encodeInteger(-1, 2);
            r.encodeUnsigned(-1, 10);
            r.encodeClose(0);
            // Reading 10 bytes from position 2 returns the 4 that remain: 30 and 40 from the file
            // plus the 50 and 60 just appended, with the end-of-file flag true.
            ASNBuffer ack = rig.confirmed(6, r);
            assertTrue(ack.decodeBoolean(-1));
            ack.decodeOpen(0);
            assertEquals(2, ack.decodeInteger(-1));
            assertArrayEquals(new byte[]{30, 40, 50, 60}, ack.decodeOctetString(-1));

            ASNBuffer past = new ASNBuffer(16);
            past.encodeObjectId(-1, FILE7);
            past.encodeOpen(0);
            past.encodeInteger(-1, 7);
            past.encodeUnsigned(-1, 1);
            past.encodeClose(0);
            BACnetErrorException e = assertThrows(BACnetErrorException.class, () -> rig.confirmed(6, past));
            // The file is now 6 bytes long, so a start of 7 lies beyond its end and is refused
            // with invalid file start position.
            assertSame(BACnetErrorException.ERROR_INVALID_FILE_START_POSITION, e.getErrorCode());
        }
    }

    @Test
    void coldStartBringsUpThePostColdStartRevisions() throws Exception {
        Properties p = props();
        p.setProperty("Firmware_Revision", "2.0");
        p.setProperty("Post_Cold_Start_Firmware_Revision", "2.1");
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer warm = new ASNBuffer(4);
            warm.encodeEnumerated(0, 1);
            // A warm start, [0] value 1, leaves property 44 at the Firmware_Revision value 2.0.
            rig.confirmed(20, warm);
            assertEquals("2.0", rig.read(TestDeviceRig.DEVICE, 44, -1).decodeCharacterString(-1));
            ASNBuffer cold = new ASNBuffer(4);
            cold.encodeEnumerated(0, 0);
            rig.confirmed(20, cold);
            // A cold start, [0] value 0, switches property 44 to the
            // Post_Cold_Start_Firmware_Revision value.
            assertEquals("2.1", rig.read(TestDeviceRig.DEVICE, 44, -1).decodeCharacterString(-1));
        }
    }

    @Test
    void createObjectMakesAFileObjectInTheDeviceDirectory() throws Exception {
        // With Config_File_1.bin already present as file instance 1, the created file object is
        // expected to be instance 2.
        Files.write(dir.resolve("Config_File_1.bin"), new byte[]{1});
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), props())) {
            ASNBuffer req = new ASNBuffer(32);
            // [0] names only the object type, 10, and [1] gives the initial value for property 77
            // inside [2], so the device chooses the instance.
            req.encodeOpen(0);
            req.encodeEnumerated(0, 10);
            req.encodeClose(0);
            req.encodeOpen(1);
            req.encodeEnumerated(0, 77);
            req.encodeOpen(2);
            req.encodeCharacterString(-1, "Notes", (byte) 0);
            req.encodeClose(2);
            req.encodeClose(1);
            int created = rig.confirmed(10, req).decodeObjectId(-1);
            assertEquals(BACnet.makeObjid(10, 2), created);
            // The file on disk is named from the object name and the instance: Notes and 2 give
            // Notes_File_2.bin, in the rig's directory.
            assertTrue(Files.exists(dir.resolve("Notes_File_2.bin")));
            assertEquals("Notes", rig.read(created, 77, -1).decodeCharacterString(-1));

            ASNBuffer av = new ASNBuffer(8);
            av.encodeOpen(0);
            av.encodeEnumerated(0, 2);
            av.encodeClose(0);
            // Asking for an analog value, type 2, fails with dynamic creation not supported.
            BACnetErrorException e = assertThrows(BACnetErrorException.class, () -> rig.confirmed(10, av));
            assertSame(BACnetErrorException.ERROR_DYNAMIC_CREATION_NOT_SUPPORTED, e.getErrorCode());
        }
    }

    @Test
    void readRangeReadsTheTrendLogBuffer() throws Exception {
        Properties p = props();
        p.setProperty("TL.instances", "1");
        p.setProperty("TL.1.Log_Interval", "1");
        p.setProperty("TL.1.Log_Object_Property", "2:1/85");
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            long end = System.currentTimeMillis() + 5000;
            while (rig.read(TL1, 141, -1).decodeUnsigned(-1) < 4 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            ASNBuffer off = new ASNBuffer(1);
            off.encodeBoolean(-1, false);
            // Writing false to 133 stops logging, so the count read next stays fixed while the
            // range is read.
            rig.write(TL1, 133, -1, -1, off);
            int count = rig.read(TL1, 141, -1).decodeUnsigned(-1);
            assertTrue(count >= 4);

            ASNBuffer req = new ASNBuffer(16);
            req.encodeObjectId(0, TL1);
            req.encodeEnumerated(1, 131);
            req.encodeOpen(3);
            // The by-position range [3] holds reference index 2 and count 2, asking for records 2
            // and 3.
            req.encodeUnsigned(-1, 2);
            req.encodeInteger(-1, 2);
            req.encodeClose(3);
            ASNBuffer ack = rig.confirmed(26, req);
            assertEquals(TL1, ack.decodeObjectId(0));
            assertEquals(131, ack.decodeEnumerated(1));
            boolean[] flags = ack.decodeBitStringAsBoolArray(3);
            // Result flags: bit 0 is false because record 1 is not included, and bit 2 is true
            // because at least four records exist, so more follow record 3.
            assertFalse(flags[0]);
            assertTrue(flags[2]);
            assertEquals(2, ack.decodeUnsigned(4));
            ack.decodeOpen(5);
            for (int i = 0; i < 2; i++) {
                ack.decodeOpen(0);
                ack.decodeDate(-1);
                ack.decodeTime(-1);
                ack.decodeClose(0);
                ack.decodeOpen(1);
                // Each record is [0] { date, time } followed by [1] { value }, with the real
                // present value 4.5 under tag [2].
                assertEquals(4.5f, ack.decodeReal(2));
                ack.decodeClose(1);
            }
            ack.decodeClose(5);
            assertFalse(ack.hasMore());

            BACnetErrorException e = assertThrows(BACnetErrorException.class, () -> rig.read(TL1, 131, -1));
            // Property 131 is refused to a plain read with read access denied, while ReadRange
            // above returns its records.
            assertSame(BACnetErrorException.ERROR_READ_ACCESS_DENIED, e.getErrorCode());
        }
    }
}
