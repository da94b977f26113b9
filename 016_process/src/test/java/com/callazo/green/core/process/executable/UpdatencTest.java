/*
 * Tests updatenc run from a network node. With auto_manage_nc1 on, each object 15:1 below gets a
 * recipient list entry naming device 8:<event_recipient_instance>, whether it sits directly under
 * a device or under its objects node. Object 15:2 is left alone. With the option off, only a
 * message is printed. A device node with no 15:1 object ends the run with status 1. There is no
 * teardown: each test calls ShellFixture.start, and the nodes live at fixed paths.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdatencTest {
    private static final String NET = "/trees/network/unc";
    private static final String SYS = "/trees/config/system";

    @Test
    void pointsNotificationClass1OfTheDevicesBelowAtTheEventRecipient() throws Exception {
        ShellFixture.start();
        // 4321 becomes the instance part of the recipient device, giving the expected "8:4321".
        CoreDatabaseServer.putNode(SYS + "/event_recipient_instance", "4321");
        // Device 8:10 has its nc1 directly below it, while device 8:11, nested under it, has nc1
        // and nc2 below objects; both nc1 nodes must be updated.
        CoreDatabaseServer.putNode(NET + "/router/~nodetype", "233");
        CoreDatabaseServer.putNode(NET + "/router/~deviceid", "8:10");
        CoreDatabaseServer.putNode(NET + "/router/nc1/~objectid", "15:1");
        CoreDatabaseServer.putNode(NET + "/router/dev/~nodetype", "204");
        CoreDatabaseServer.putNode(NET + "/router/dev/~deviceid", "8:11");
        CoreDatabaseServer.putNode(NET + "/router/dev/objects/nc1/~objectid", "15:1");
        CoreDatabaseServer.putNode(NET + "/router/dev/objects/nc2/~objectid", "15:2");

        CoreDatabaseServer.putNode(SYS + "/auto_manage_nc1", "false");
        // Runs gsh at NET with an empty standard input.
        ShellFixture.Result off = ShellFixture.gsh("gsh -n " + NET + " -c updatenc", "");
        assertTrue(off.err.contains("'auto manage nc1' option is turned off"), off.err);
        assertNull(CoreDatabaseServer.getNodeValue(NET + "/router/nc1/recipient_list/member/recipient"));

        CoreDatabaseServer.putNode(SYS + "/auto_manage_nc1", "true");
        ShellFixture.Result r = ShellFixture.gsh("gsh -n " + NET + " -c updatenc", "");
        assertTrue(r.out.contains("Notification class set for") && r.err.isEmpty(), r.out + r.err);
        for (String dev : new String[] {NET + "/router/nc1", NET + "/router/dev/objects/nc1"}) {
            // Both nc1 objects get recipient "0" with a device child of 8:4321.
            assertEquals("0", CoreDatabaseServer.getNodeValue(dev + "/recipient_list/member/recipient"));
            assertEquals("8:4321", CoreDatabaseServer.getNodeValue(dev + "/recipient_list/member/recipient/device"));
        }
        assertNull(CoreDatabaseServer.getNodeValue(NET + "/router/dev/objects/nc2/recipient_list"));
    }

    @Test
    void aDeviceWithoutNotificationClass1StopsTheWalk() throws Exception {
        ShellFixture.start();
        CoreDatabaseServer.putNode(SYS + "/event_recipient_instance", "4321");
        // "1" is expected to count as enabled, since the run gets past the option check to the
        // missing-nc1 error.
        CoreDatabaseServer.putNode(SYS + "/auto_manage_nc1", "1");
        CoreDatabaseServer.putNode("/trees/network/uncbare/~nodetype", "204");
        ShellFixture.Result r = ShellFixture.gsh("gsh -n /trees/network/uncbare -c updatenc", "");
        assertTrue(r.err.contains("No notification class 1 in /trees/network/uncbare"), r.err);
        // Status 1, not the 2 the other commands here give on failure.
        assertEquals(1, r.status);
    }
}
