/*
 * Checks that ObjectHelper.saveDevice writes a device's objects into Properties and that those
 * Properties rebuild them. restoreDevice applies changed settings to a live device, and a new
 * TestDeviceRig built from the saved Properties recreates the objects with their values. The
 * values checked include state texts containing commas, schedule times with seconds, and
 * enumerated and boolean schedule values.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTimeContent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectHelperTest {
    @TempDir
    Path dir;

    @Test
    void savedObjectsAreRestoredAndRecreated() throws Exception {
        Properties p = new Properties();
        p.setProperty("MSV.instances", "3");
        p.setProperty("MSV.3.Number_Of_States", "4");
        p.setProperty("SCH.instances", "1");
        int msv = BACnet.makeObjid(19, 3);
        Properties saved = new Properties();
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer four = new ASNBuffer(2);
            four.encodeUnsigned(-1, 4);
            rig.write(msv, 85, -1, -1, four);
            // Saved after the write, so the Properties hold present value 4 for MSV 3.
            ObjectHelper.saveDevice(rig.device, saved);

            Properties changed = new Properties();
            // The changes go into a copy, so saved keeps the state taken before restoreDevice.
            changed.putAll(saved);
            changed.setProperty("MSV.3.Priority_16", "2");
            ObjectHelper.restoreDevice(rig.device, changed);
            // Setting only Priority_16 to 2 and restoring changes the live present value to 2
            // without creating a new rig.
            assertEquals(2, rig.read(msv, 85, -1).decodeUnsigned(-1));
        }
        // The saved instances value is the configured "3", which lets the rig below find MSV 3
        // again.
        assertEquals("3", saved.getProperty("MSV.instances"));
        try (TestDeviceRig again = new TestDeviceRig(dir.toFile(), saved)) {
            assertEquals(4, again.read(msv, 85, -1).decodeUnsigned(-1));
            // Property 74 comes back as 4 from MSV.3.Number_Of_States, which was set in p and
            // reaches the new rig only through saved.
            assertEquals(4, again.read(msv, 74, -1).decodeUnsigned(-1));
        }
    }

    @Test
    void stateTextsWithCommasSurviveSaveAndReload() throws Exception {
        Properties p = new Properties();
        p.setProperty("MSV.instances", "1");
        int msv = BACnet.makeObjid(19, 1);
        Properties saved = new Properties();
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer texts = new ASNBuffer(64);
            texts.encodeCharacterString(-1, "Off", (byte) 0);
            texts.encodeCharacterString(-1, "Low, 50%", (byte) 0);
            texts.encodeCharacterString(-1, "High", (byte) 0);
            // Three texts, the second containing a comma, replace the whole property 110 array.
            rig.write(msv, 110, -1, -1, texts);
            ObjectHelper.saveDevice(rig.device, saved);
        }
        try (TestDeviceRig again = new TestDeviceRig(dir.toFile(), saved)) {
            // Element 2 must come back whole, which shows the saved form does not split the text
            // at its comma.
            assertEquals("Low, 50%", again.read(msv, 110, 2).decodeCharacterString(-1));
            assertEquals("High", again.read(msv, 110, 3).decodeCharacterString(-1));
        }
    }

    @Test
    void weeklyScheduleSecondsSurviveSaveAndReload() throws Exception {
        Properties p = new Properties();
        p.setProperty("SCH.instances", "1");
        int sch = BACnet.makeObjid(17, 1);
        Properties saved = new Properties();
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer monday = new ASNBuffer(16);
            monday.encodeOpen(0);
            // A non-zero seconds field makes the comparison below depend on seconds being kept
            // through save and reload.
            monday.encodeTime(-1, new CJTimeContent(8, 0, 30, 0).toASN(), 4);
            monday.encodeReal(-1, 21f);
            monday.encodeClose(0);
            rig.write(sch, 123, 1, -1, monday);
            ObjectHelper.saveDevice(rig.device, saved);
        }
        try (TestDeviceRig again = new TestDeviceRig(dir.toFile(), saved)) {
            ASNBuffer day = again.read(sch, 123, 1);
            day.decodeOpen(0);
            CJTimeContent t = new CJTimeContent();
            t.fromASN(day.decodeTime(-1));
            assertEquals(new CJTimeContent(8, 0, 30, 0), t);
        }
    }

    @Test
    void enumeratedAndBooleanScheduleValuesSurviveSaveAndReload() throws Exception {
        Properties p = new Properties();
        p.setProperty("SCH.instances", "1");
        int sch = BACnet.makeObjid(17, 1);
        Properties saved = new Properties();
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer active = new ASNBuffer(2);
            active.encodeEnumerated(-1, 1);
            // Property 174 is written as an enumerated value and must come back as an enumerated
            // value.
            rig.write(sch, 174, -1, -1, active);
            ASNBuffer monday = new ASNBuffer(16);
            monday.encodeOpen(0);
            monday.encodeTime(-1, new CJTimeContent(8, 0, 0, 0).toASN(), 4);
            monday.encodeBoolean(-1, true);
            monday.encodeClose(0);
            rig.write(sch, 123, 1, -1, monday);
            ObjectHelper.saveDevice(rig.device, saved);
        }
        try (TestDeviceRig again = new TestDeviceRig(dir.toFile(), saved)) {
            assertEquals(1, again.read(sch, 174, -1).decodeEnumerated(-1));
            ASNBuffer day = again.read(sch, 123, 1);
            day.decodeOpen(0);
            day.decodeTime(-1);
            // After the time is skipped, the day's value must still decode as a boolean.
            assertTrue(day.decodeBoolean(-1));
        }
    }
}
