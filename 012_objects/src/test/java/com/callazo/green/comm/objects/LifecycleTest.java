/*
 * Checks that objects are running once a TestDeviceRig is up, and that device.stopObjects idles
 * programs, stops trend logging and writes buffered file data to disk. It also checks that a trend
 * log records again after its log interval is set to 0 and back to 1.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest {
    @TempDir
    Path dir;

    @Test
    void setupStartsObjectsAndStopObjectsStopsThemAndSavesFiles() throws Exception {
        // The file starts as the single byte 1, so the later write of {7, 8} can be seen reaching
        // disk only at stop.
        Files.write(dir.resolve("Data_File_3.bin"), new byte[]{1});
        Properties p = new Properties();
        p.setProperty("PRG.instances", "4");
        p.setProperty("BV.instances", "1");
        p.setProperty("TLM.instances", "2");
        p.setProperty("TLM.2.Log_Interval", "1");
        p.setProperty("TLM.2.Log_Object_Properties", "5:1/85,5:9/85");
        int prg = BACnet.makeObjid(16, 4);
        int tlm = BACnet.makeObjid(27, 2);
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            assertEquals(2, rig.read(prg, 92, -1).decodeEnumerated(-1)); // running
            long end = System.currentTimeMillis() + 5000;
            // Polls the record count for up to five seconds, since logging runs on its own
            // schedule with a one-second interval.
            while (rig.read(tlm, 141, -1).decodeUnsigned(-1) == 0 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue(rig.read(tlm, 141, -1).decodeUnsigned(-1) > 0);

            ASNBuffer w = new ASNBuffer(16);
            w.encodeObjectId(-1, BACnet.makeObjid(10, 3));
            w.encodeOpen(0);
            w.encodeInteger(-1, 0);
            w.encodeOctetString(-1, new byte[]{7, 8}, 2);
            w.encodeClose(0);
            rig.confirmed(7, w);
            // Right after the atomic write, the file on disk is unchanged; the new bytes appear
            // only once stopObjects runs.
            assertArrayEquals(new byte[]{1}, Files.readAllBytes(dir.resolve("Data_File_3.bin")));

            rig.device.stopObjects();
            assertEquals(0, rig.read(prg, 92, -1).decodeEnumerated(-1)); // idle
            assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(dir.resolve("Data_File_3.bin")));
            // The total count must not change across a 100 ms pause, which shows that logging has
            // stopped.
            int total = rig.read(tlm, 145, -1).decodeUnsigned(-1);
            Thread.sleep(100);
            assertEquals(total, rig.read(tlm, 145, -1).decodeUnsigned(-1));
        }
    }

    @Test
    void logIntervalWrittenToZeroAndBackResumesLogging() throws Exception {
        Properties p = new Properties();
        p.setProperty("TL.instances", "1");
        p.setProperty("TL.1.Log_Interval", "1");
        p.setProperty("AV.instances", "1");
        p.setProperty("TL.1.Log_Object_Property", "2:1/85");
        int tl = BACnet.makeObjid(20, 1);
        try (TestDeviceRig rig = new TestDeviceRig(dir.toFile(), p)) {
            ASNBuffer zero = new ASNBuffer(2);
            zero.encodeUnsigned(-1, 0);
            rig.write(tl, 134, -1, -1, zero);
            Thread.sleep(50);
            // The record count is cleared while the interval is 0, so any record seen by the poll
            // below was made after the interval was set back to 1.
            rig.write(tl, 141, -1, -1, zero);
            ASNBuffer one = new ASNBuffer(2);
            one.encodeUnsigned(-1, 1);
            rig.write(tl, 134, -1, -1, one);
            long end = System.currentTimeMillis() + 5000;
            while (rig.read(tl, 141, -1).decodeUnsigned(-1) == 0 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue(rig.read(tl, 141, -1).decodeUnsigned(-1) > 0);
        }
    }
}
