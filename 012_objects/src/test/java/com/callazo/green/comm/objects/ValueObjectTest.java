/*
 * Checks over a live test rig how value objects take their present value from a priority array. It
 * also checks that reads and writes breaking BACnet rules are refused, judged by the error code
 * each refusal carries.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ValueObjectTest {
    private static final int AO1 = BACnet.makeObjid(1, 1);
    private static final int AI1 = BACnet.makeObjid(0, 1);
    private static final int BV1 = BACnet.makeObjid(5, 1);

    @TempDir
    Path dir;

    private static ASNBuffer real(float v) {
        // Five bytes hold one application-tagged REAL: one tag octet and four for the float.
        ASNBuffer b = new ASNBuffer(5);
        b.encodeReal(-1, v);
        return b;
    }

    private static BACnetErrorException.ErrorCode refusal(Runnable r) {
        // Error codes are later compared with assertSame, so each code must be one shared
        // constant.
        return assertThrows(BACnetErrorException.class, r::run).getErrorCode();
    }

    @Test
    void priorityArrayDecidesThePresentValue() throws Exception {
        Properties p = new Properties();
        p.setProperty("AO.instances", "1");
        p.setProperty("AO.1.Relinquish_Default", "10");
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            assertEquals(10f, rig.read(AO1, 85, -1).decodeReal(-1));
            rig.write(AO1, 85, -1, 8, real(30f));
            rig.write(AO1, 85, -1, -1, real(20f)); // priority 16
            // Priority 8 outranks 16, so the later write of 20 does not displace the 30.
            assertEquals(30f, rig.read(AO1, 85, -1).decodeReal(-1));
            ASNBuffer none = new ASNBuffer(1);
            none.encodeNull(-1);
            // Writing null at priority 8 relinquishes that slot, so the present value falls to the
            // 20 held at priority 16.
            rig.write(AO1, 85, -1, 8, none);
            assertEquals(20f, rig.read(AO1, 85, -1).decodeReal(-1));
            // Property 87 is the priority array; slot 8 now holds null and slot 16 holds 20.
            rig.read(AO1, 87, 8).decodeNull(-1);
            assertEquals(20f, rig.read(AO1, 87, 16).decodeReal(-1));
        }
    }

    @Test
    void writesOutsideTheRulesAreRefused() throws Exception {
        Properties p = new Properties();
        p.setProperty("AI.instances", "1");
        p.setProperty("BV.instances", "1");
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            // An analog input's present value is refused until property 81, Out_Of_Service, is set
            // true; after that the same write succeeds.
            assertSame(BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, refusal(() -> rig.write(AI1, 85, -1, -1, real(5f))));
            ASNBuffer yes = new ASNBuffer(1);
            yes.encodeBoolean(-1, true);
            rig.write(AI1, 81, -1, -1, yes);
            rig.write(AI1, 85, -1, -1, real(5f));
            assertEquals(5f, rig.read(AI1, 85, -1).decodeReal(-1));

            ASNBuffer two = new ASNBuffer(2);
            two.encodeEnumerated(-1, 2);
            // A binary value takes enumerated 0 or 1, so 2 is out of range, and a REAL is the
            // wrong type altogether.
            assertSame(BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, refusal(() -> rig.write(BV1, 85, -1, -1, two)));
            assertSame(BACnetErrorException.ERROR_INVALID_DATA_TYPE, refusal(() -> rig.write(BV1, 85, -1, -1, real(1f))));
            // Instance 2 was never configured, 117 is no property of a binary value, and present
            // value cannot be read by index because it is not an array.
            assertSame(BACnetErrorException.ERROR_UNKNOWN_OBJECT, refusal(() -> rig.read(BACnet.makeObjid(5, 2), 85, -1)));
            assertSame(BACnetErrorException.ERROR_UNKNOWN_PROPERTY, refusal(() -> rig.read(BV1, 117, -1)));
            assertSame(BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, refusal(() -> rig.read(BV1, 85, 1)));
        }
    }
}
