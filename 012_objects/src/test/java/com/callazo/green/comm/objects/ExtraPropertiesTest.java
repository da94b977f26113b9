/*
 * Checks device properties that come from settings or defaults, reading and writing them through a
 * TestDeviceRig that starts over a fresh temporary directory. It also checks the error codes the
 * device returns for a property that is not configured, an array index out of range, and a value
 * of the wrong data type.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtraPropertiesTest {
    private static final int DEV = TestDeviceRig.DEVICE;

    @TempDir
    Path dir;

    /**
     * Decodes one date and leaves the buffer positioned after it, so two calls on the same buffer
     * read a pair in order.
     */
    private static CJDateContent date(ASNBuffer b) throws Exception {
        CJDateContent d = new CJDateContent();
        d.fromASN(b.decodeDate(-1));
        return d;
    }

    @Test
    void extraPropertiesAreReadAndWritten() throws Exception {
        Properties p = new Properties();
        p.setProperty("Vendor_Id", "321");
        p.setProperty("Serial_Number", "SN-0042");
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            // Both values come back exactly as set in p: 321 as property 120 and SN-0042 as
            // property 4153.
            assertEquals(321, rig.read(DEV, 120, -1).decodeUnsigned(-1));
            assertEquals("SN-0042", rig.read(DEV, 4153, -1).decodeCharacterString(-1));

            // DST dates: size, first pair, then one pair written and read back
            assertEquals(10, rig.read(DEV, 3800, 0).decodeUnsigned(-1));
            ASNBuffer first = rig.read(DEV, 3800, 1);
            assertEquals(new CJDateContent(2012, 4, 3, 0), date(first));
            assertEquals(new CJDateContent(2013, 11, 10, 0), date(first));
            ASNBuffer pair = new ASNBuffer(12);
            pair.encodeDate(-1, new CJDateContent(2030, 3, 10, 7).toASN(), 4);
            pair.encodeDate(-1, new CJDateContent(2030, 11, 3, 7).toASN(), 4);
            // Only element 2 is overwritten; reading it back shows that a single-element write
            // replaces that one pair.
            rig.write(DEV, 3800, 2, -1, pair);
            ASNBuffer second = rig.read(DEV, 3800, 2);
            assertEquals(new CJDateContent(2030, 3, 10, 7), date(second));
            assertEquals(new CJDateContent(2030, 11, 3, 7), date(second));

            ASNBuffer v = new ASNBuffer(4);
            v.encodeInteger(-1, 60);
            rig.write(DEV, 3801, -1, -1, v);
            // An integer write to 3801 reads back unchanged; in a fresh rig its value before any
            // write is 30, as badIndexAndBadTypeAreRefused shows.
            assertEquals(60, rig.read(DEV, 3801, -1).decodeInteger(-1));

            ASNBuffer t = new ASNBuffer(6);
            t.encodeTime(-1, new CJTimeContent(3, 0, 0, 0).toASN(), 4);
            rig.write(DEV, 3802, -1, -1, t);
            CJTimeContent time = new CJTimeContent();
            time.fromASN(rig.read(DEV, 3802, -1).decodeTime(-1));
            assertEquals(new CJTimeContent(3, 0, 0, 0), time);

            assertFalse(rig.read(DEV, 3803, -1).decodeBoolean(-1));
            ASNBuffer yes = new ASNBuffer(1);
            yes.encodeBoolean(-1, true);
            rig.write(DEV, 3803, -1, -1, yes);
            assertTrue(rig.read(DEV, 3803, -1).decodeBoolean(-1));

            // These three values are asserted with no matching setting in p.
            assertEquals(0, rig.read(DEV, 4149, -1).decodeEnumerated(-1));
            assertEquals(160000, rig.read(DEV, 4150, -1).decodeUnsigned(-1));
            assertEquals(-5, rig.read(DEV, 119, -1).decodeInteger(-1));

            // Three object ids come back in order, all of type 10, with instances 1, 20 and 23.
            ASNBuffer files = rig.read(DEV, 154, -1);
            assertEquals(BACnet.makeObjid(10, 1), files.decodeObjectId(-1));
            assertEquals(BACnet.makeObjid(10, 20), files.decodeObjectId(-1));
            assertEquals(BACnet.makeObjid(10, 23), files.decodeObjectId(-1));

            ASNBuffer cov = rig.read(DEV, 152, -1);
            // The first list entry is entered through two nested [0] openings before its
            // [0]-tagged object id.
            cov.decodeOpen(0);
            cov.decodeOpen(0);
            assertEquals(BACnet.makeObjid(8, 10), cov.decodeObjectId(0));
        }
    }

    @Test
    void serialNumberIsUnknownUnlessConfigured() throws Exception {
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), new Properties())) {
            // Without a Serial_Number setting, property 4153 does not exist on the device, so the
            // read fails with unknown property rather than returning a value.
            BACnetErrorException e = assertThrows(BACnetErrorException.class, () -> rig.read(DEV, 4153, -1));
            assertSame(BACnetErrorException.ERROR_UNKNOWN_PROPERTY, e.getErrorCode());
        }
    }

    @Test
    void badIndexAndBadTypeAreRefused() throws Exception {
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), new Properties())) {
            // 0xFFFFFFFE is index -2 to the device: no element, not a crash
            ASNBuffer req = new ASNBuffer(16);
            req.encodeObjectId(0, DEV);
            req.encodeEnumerated(1, 3800);
            // The index goes through encodeUnsignedAsLong because 0xFFFFFFFE does not fit an int
            // argument, and the request is sent directly as confirmed service 12 rather than
            // through rig.read.
            req.encodeUnsignedAsLong(2, 0xFFFFFFFEL);
            BACnetErrorException e = assertThrows(BACnetErrorException.class, () -> rig.confirmed(12, req));
            assertSame(BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, e.getErrorCode());
            // Index 11 is one past the ten elements reported at index 0.
            assertThrows(BACnetErrorException.class, () -> rig.read(DEV, 3800, 11));

            ASNBuffer real = new ASNBuffer(5);
            real.encodeReal(-1, 1.5f);
            e = assertThrows(BACnetErrorException.class, () -> rig.write(DEV, 3801, -1, -1, real));
            assertSame(BACnetErrorException.ERROR_INVALID_DATA_TYPE, e.getErrorCode());
            // After the refused real, the integer still holds its default of 30.
            assertEquals(30, rig.read(DEV, 3801, -1).decodeInteger(-1));
        }
    }
}
