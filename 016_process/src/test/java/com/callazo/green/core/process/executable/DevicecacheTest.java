/*
 * Exercises the devicecache shell command on nodes put straight into the database. finddev maps a
 * device number to its node path, and findobj maps a device number and an object id to an object
 * node. A bare call lists each cached device with its objects, and clear resets the cache.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevicecacheTest {
    private static final String NET = "/trees/network/dc";

    @Test
    void findsDevicesAndObjectsByIdAndSeesMovesAfterAClear() throws Exception {
        ShellFixture.start();
        // Both devices carry object id 0:1, so findobj must use the device number to pick dev2's
        // ai1 rather than the first match.
        CoreDatabaseServer.putNode(NET + "/dev1/~deviceid", "8:4101");
        CoreDatabaseServer.putNode(NET + "/dev1/ai1/~objectid", "0:1");
        CoreDatabaseServer.putNode(NET + "/dev2/~deviceid", "8:4102");
        CoreDatabaseServer.putNode(NET + "/dev2/ai1/~objectid", "0:1");

        assertEquals(NET + "/dev1", ShellFixture.gsh("devicecache finddev 4101", "").out.trim());
        ShellFixture.Result obj = ShellFixture.gsh("devicecache findobj 4102 0:1", "");
        assertEquals(NET + "/dev2/ai1", obj.out.trim(), obj.err);
        String all = ShellFixture.gsh("devicecache", "").out;
        // Each device is listed as its id and path, and its objects follow on lines indented by
        // four spaces.
        assertTrue(all.contains("8:4101 " + NET + "/dev1\n    0:1 " + NET + "/dev1/ai1"), all);

        // the device moves: the stale path is noticed and the tree is read again
        CoreDatabaseServer.putNode(NET + "/dev1/~deviceid", "8:4199");
        // dev1 now has another id and 4101 sits on a new node, so the path cached for 4101 no
        // longer holds and the lookup must come back with the moved node.
        CoreDatabaseServer.putNode(NET + "/moved/~deviceid", "8:4101");
        assertEquals(NET + "/moved", ShellFixture.gsh("devicecache finddev 4101", "").out.trim());
        assertTrue(ShellFixture.gsh("devicecache clear", "").out.contains("has been reset"));
    }

    @Test
    void unknownOrMalformedIdsAreReported() throws Exception {
        ShellFixture.start();
        ShellFixture.Result r = ShellFixture.gsh("devicecache finddev 999999", "");
        // finddev puts 8: in front of the bare number, as the message for 999999 shows.
        assertTrue(r.err.contains("Invoke failed: Device 8:999999 not found"), r.err);
        r = ShellFixture.gsh("devicecache findobj 999999 ai", "");
        // An object id that is not in type:instance form is reported as such, even for a device
        // number that does not exist.
        assertTrue(r.err.contains("Bad object id 'ai'"), r.err);
    }
}
