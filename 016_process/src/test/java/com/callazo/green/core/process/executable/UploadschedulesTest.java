/*
 * Tests uploadschedules, which reads the schedule objects of an equipment's control device and
 * rewrites the equipment's schedule nodes from them. Setup links a GEO equipment node to the
 * fixture's device and plants a stale child under schedule_1. It then gives the device an
 * Occupancy schedule object with a seven-day weekly value: five days switch to 1 at 07:30 and back
 * to 0 at 18:00, and two days are empty. The tests check the rewritten nodes and the errors for a
 * non-equipment location and an unreachable device.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadschedulesTest {
    private static final String GEO = "/trees/geographic/schedsite";
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("schednet", 4441);
        // GEO is a fixed path, so it is cleared first and each test starts from only the nodes put
        // here.
        CoreDatabaseServer.removeNode(GEO);
        CoreDatabaseServer.putNode(GEO + "/ahu/~nodetype", "207");
        CoreDatabaseServer.putNode(GEO + "/ahu/~controldevice", f.dev);
        // Must be gone after the upload, which shows the schedule node is replaced rather than
        // merged.
        CoreDatabaseServer.putNode(GEO + "/ahu/schedule_1/stale", "x");
        int sched = BACnetDeviceStandIn.objid(17, 1);
        f.device.addObject(sched, "Occupancy");
        List<byte[]> week = new ArrayList<>();
        // Day 0 is expected to show up as monday, so days 0 to 4 are workdays and days 5 and 6
        // (sunday among them) stay empty.
        for (int day = 0; day < 7; day++) {
            boolean workday = day < 5;
            week.add(BACnetDeviceStandIn.encoded(b -> {
                // Each day's entries sit between an opening and a closing tag 0; an empty day is
                // just that pair.
                b.encodeOpen(0);
                if (workday) {
                    // Hour, minute, second, hundredths: {7, 30, 0, 0} becomes "07:30:00" in the
                    // node.
                    b.encodeTime(-1, new byte[]{7, 30, 0, 0}, 4);
                    // Each time is followed by its value, giving the pairs "07:30:00=1,
                    // 18:00:00=0".
                    b.encodeEnumerated(-1, 1);
                    b.encodeTime(-1, new byte[]{18, 0, 0, 0}, 4);
                    b.encodeEnumerated(-1, 0);
                }
                b.encodeClose(0);
            }));
        }
        // Sets property 123 of the schedule object to the seven encoded days.
        f.device.setArrayProperty(sched, 123, week);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    @Test
    void replacesTheEquipmentsSchedulesWithTheDevices() throws Exception {
        ShellFixture.Result r = f.at(GEO + "/ahu", "uploadschedules");
        assertEquals(0, r.status, r.err);
        String node = GEO + "/ahu/schedule_1";
        assertEquals("Occupancy", CoreDatabaseServer.getNodeValue(node));
        assertEquals("17:1", CoreDatabaseServer.getNodeValue(node + "/~objectid"));
        assertEquals("07:30:00=1, 18:00:00=0", CoreDatabaseServer.getNodeValue(node + "/monday"));
        assertEquals("", CoreDatabaseServer.getNodeValue(node + "/sunday"));
        assertNull(CoreDatabaseServer.getNodeValue(node + "/stale"));
    }

    @Test
    void onlyEquipmentWithAReachableDeviceTakesSchedules() throws Exception {
        // Run from the network node, which is not equipment in the GEO tree, it fails with status
        // 1 and exactly that message.
        ShellFixture.Result r = f.at(f.net, "uploadschedules");
        assertEquals(1, r.status);
        assertEquals("Must run from an equipment instance in the GEO tree\n", r.err);
        // Points the control device at a node with no device behind it, so the read fails with
        // status 2 and "No answer".
        CoreDatabaseServer.putNode(GEO + "/ahu/~controldevice", f.net + "/gone");
        r = f.at(GEO + "/ahu", "uploadschedules");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Cannot upload schdules: ") && r.err.contains("No answer"), r.err);
    }
}
