/*
 * Tests viewdstinfo, which reads a BACnet device's DST settings and prints them. Setup links the
 * device's driver node to a two-level definition chain whose instance overrides name one setting
 * node per DST parameter. Each setting is backed by a device object with an encoded value. The
 * tests check the printed lines, a setting written back to its node, a missing override, a stopped
 * device and a non-device location. The definitions root is removed both before and after each
 * test.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ViewdstinfoTest {
    private FieldFixture f;
    /**
     * Root of the definitions built for each test, removed in setup and teardown.
     */
    private String defs;

    /**
     * The device's driver points (through its definition's definition) at instance overrides
     * that name the DST settings below the driver; each setting is an object of the device.
     */
    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("dstnet", 4471);
        // the core's own node types, which hold the time and date types of the settings
        Files.deleteIfExists(new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME).toPath());
        defs = "/trees/config/dstdefs";
        CoreDatabaseServer.removeNode(defs);
        // The driver's definition drv itself points at lib, and the overrides live under lib's
        // driver_info.
        CoreDatabaseServer.putNode(f.dev + "/driver/~nodetype", "210");
        CoreDatabaseServer.putNode(f.dev + "/driver/~definition", defs + "/drv");
        CoreDatabaseServer.putNode(defs + "/drv/~definition", defs + "/lib");
        // i starts at 1 and ties three things together: the override name o<i>, the node's
        // ~objectid 2:<i> and the device object objid(2, i).
        int i = 0;
        for (InstanceOverrideParameter p : InstanceOverrideParameter.getParameterGroup("DST")) {
            i++;
            String override = defs + "/lib/driver_info/instance_overrides/o" + i;
            CoreDatabaseServer.putNode(override + "/~key", p.key());
            // The expression is the setting's path relative to the device node, driver/dst/<key>.
            CoreDatabaseServer.putNode(override + "/~expression", "driver/dst/" + p.key());
            String setting = f.dev + "/driver/dst/" + p.key();
            CoreDatabaseServer.putNode(setting, "");
            CoreDatabaseServer.putNode(setting + "/~objectid", "2:" + i);
            int av = BACnetDeviceStandIn.objid(2, i);
            f.device.addObject(av, p.key());
            byte[] value;
            if (p == InstanceOverrideParameter.DS_START_TIME) {
                CoreDatabaseServer.putNode(setting + "/~nodetype", "240");
                // Start time 02:00:00.00, printed as the first line, "DST start: 2...".
                value = BACnetDeviceStandIn.encoded(b -> b.encodeTime(-1, new byte[]{2, 0, 0, 0}, 4));
            } else if (p.name().startsWith("DS_START_DATE") || p.name().startsWith("DS_END_DATE")) {
                CoreDatabaseServer.putNode(setting + "/~nodetype", "241");
                // the first pair is March 14 to November 7 of 2027, the others any date
                byte[] date = p == InstanceOverrideParameter.DS_START_DATE_0 ? new byte[]{127, 3, 14, 7}
                        : p == InstanceOverrideParameter.DS_END_DATE_0 ? new byte[]{127, 11, 7, 7} : new byte[]{-1, -1, -1, -1};
                value = BACnetDeviceStandIn.encoded(b -> b.encodeDate(-1, date, 4));
            } else if (p == InstanceOverrideParameter.USESDAYLIGHTSAVINGS) {
                value = BACnetDeviceStandIn.encoded(b -> b.encodeBoolean(-1, true));
            } else {
                // DS_OFFSET gets 60 minutes; every other parameter left over, the UTC offset among
                // them, gets -300.
                int minutes = p == InstanceOverrideParameter.DS_OFFSET ? 60 : -300;
                value = BACnetDeviceStandIn.encoded(b -> b.encodeInteger(-1, minutes));
            }
            // Property 85 of each object holds the value that is read.
            f.device.setProperty(av, 85, value);
        }
    }

    @AfterEach
    void stop() {
        f.stop();
        CoreDatabaseServer.removeNode(defs);
    }

    @Test
    void showsTheDstSettingsReadFromTheDevice() throws Exception {
        ShellFixture.Result r = f.at(f.dev + "/driver", "viewdstinfo");
        assertEquals(0, r.status, r.err);
        String[] lines = r.out.split("\n");
        assertTrue(lines[0].startsWith("DST start: 2"), r.out);
        assertEquals("DST offset: 60 mins", lines[1]);
        assertEquals("UTC offset: -300 mins", lines[2]);
        assertEquals("Uses DST: true", lines[3]);
        // lines[4] is not checked; lines[5] is the first date pair, with 2027 at both ends and 14
        // in it.
        assertTrue(lines[5].contains("2027 --> ") && lines[5].contains("14") && lines[5].endsWith("2027"), lines[5]);
        // A pair of unspecified dates (all -1 bytes) prints as zeros.
        assertEquals("0-0-0 (0) --> 0-0-0 (0)", lines[6]);
        assertEquals(15, lines.length, r.out);
        // The value read for the DS_OFFSET setting is written back into its node, which was put in
        // empty.
        assertEquals("60", CoreDatabaseServer.getNodeValue(f.dev + "/driver/dst/ds_offset"));
    }

    @Test
    void aDriverWithoutOneOfTheSettingsIsReported() throws Exception {
        // o1 belongs to the first parameter of the group, so one setting loses its override.
        CoreDatabaseServer.removeNode(defs + "/lib/driver_info/instance_overrides/o1");
        ShellFixture.Result r = f.at(f.dev + "/driver", "viewdstinfo");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Failed to view DST dates: driver does not have all DST override nodes"), r.err);
    }

    @Test
    void anAbsentDeviceFailsTheReads() throws Exception {
        // With the device stopped, the reads fail with status 2 before any line is printed.
        f.device.stop();
        ShellFixture.Result r = f.at(f.dev, "viewdstinfo");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Failed to view DST dates: "), r.err);
        assertFalse(r.out.contains("DST start"), r.out);
    }

    @Test
    void onlyBACnetDevicesHaveDstDates() throws Exception {
        ShellFixture.Result r = f.at(f.net, "viewdstinfo");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Couldn't find device node"), r.err);
    }
}
