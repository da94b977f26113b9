/*
 * Runs the shell's model commands end to end against the core database. Each test starts the shell
 * fixture, or builds a small model through ModelFixture, then writes nodes with putNode and runs a
 * command through gsh, or through gshAt to start from a given current node. It then checks the
 * exit status, the printed output and the node values the command left behind. The database is
 * reached only through static methods, so each model sits below a name of its own, such as
 * /trees/geographic/at or /trees/geographic/vs, and one test's nodes do not land among another's.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The commands on equipment, definitions, devices and mount points. */
class ModelCommandsTest {
    /**
     * Reads the stored value straight from the database, so checks see what a command wrote rather
     * than what it printed; the assertNull checks expect null for a node that was never written.
     */
    private static String value(String path) {
        return CoreDatabaseServer.getNodeValue(path);
    }

    @Test
    void ccnonStaysOffWithoutTheLicence() throws Exception {
        ShellFixture.start();
        // Without the licence, ccnon must end with status 0, print nothing and leave the use_ccn
        // flag unwritten.
        ShellFixture.Result r = ShellFixture.gsh("ccnon", "");
        assertEquals(0, r.status, r.err);
        assertEquals("", r.out);
        assertNull(value("/trees/config/system/use_ccn"));
    }

    @Test
    void remountReadsTheMountFileAgain() throws Exception {
        ShellFixture.start();
        String mount = "/trees/geographic/rm";
        // ~mount names nodes.properties, the same data-directory file that is loaded and rewritten
        // below.
        CoreDatabaseServer.putNode(mount + "/~mount", "nodes.properties");
        CoreDatabaseServer.putNode(mount + "/a", "1");
        // A node with no ~mount child, kept for the not-a-mount-point case further down.
        CoreDatabaseServer.putNode("/trees/geographic/rmplain", "");
        // the store's file is changed on disk behind the server's back
        File file = new File(CoreDatabaseServer.getDataDir(), "nodes.properties");
        // The whole file is loaded, one key is changed and one added, then everything is written
        // back, so the other nodes stored in the file survive the rewrite.
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.load(in);
        }
        props.setProperty(mount + "/a", "2");
        props.setProperty(mount + "/b", "3");
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            props.store(out, null);
        }
        // remount is run from the mount node itself; a must now read 2 (changed) and b 3 (new),
        // which shows the file was read again instead of the earlier values being kept.
        ShellFixture.Result r = ShellFixture.gshAt(mount, "remount", null);
        assertEquals(0, r.status, r.out);
        assertEquals("2", value(mount + "/a"));
        assertEquals("3", value(mount + "/b"));
        // a node that is no mount point
        assertEquals(2, ShellFixture.gshAt("/trees/geographic/rmplain", "remount", null).status);
        // With ~mount naming a file that does not exist, remount reports it in its output.
        CoreDatabaseServer.putNode(mount + "/~mount", "missing.properties");
        ShellFixture.Result missing = ShellFixture.gshAt(mount, "remount", null);
        assertTrue(missing.out.contains("No mount file"), missing.out);
    }

    @Test
    void attachRunsAndControlsEquipmentOnce() throws Exception {
        String base = ModelFixture.model("at");
        // From ahu the relative path ../dev resolves to base/dev, and attaching stores the
        // equipment's path in the device's ~equipment node.
        ShellFixture.Result r = ShellFixture.gshAt(base + "/ahu", "attach ../dev", null);
        assertEquals(0, r.status, r.err);
        assertEquals(base + "/ahu", value(base + "/dev/~equipment"));
        // With -control the device comes first and the equipment second, and the device path is
        // written into the equipment's ~controldevice.
        assertEquals(0, ShellFixture.gsh("attach -control " + base + "/dev " + base + "/ahu", "").status);
        assertEquals(base + "/dev", value(base + "/ahu/~controldevice"));
        // A second control attach, with the two nodes given the other way round, must fail with
        // status 2 and name dev as the existing controller.
        ShellFixture.Result again = ShellFixture.gsh("attach -control " + base + "/ahu " + base + "/dev", "");
        assertEquals(2, again.status);
        assertTrue(again.err.contains("already controlled by " + base + "/dev"), again.err);
        // An equipment and a definition are not accepted as a pair.
        ShellFixture.Result pair = ShellFixture.gsh("attach " + base + "/ahu " + base + "/def", "");
        assertTrue(pair.err.contains("Not a valid pair of nodes"), pair.err);
    }

    @Test
    void vsListsSetsAndResetsValueSets() throws Exception {
        String base = ModelFixture.model("vs");
        String ahu = base + "/ahu";
        // From ahu, vs list follows ~definition to def and prints each value set's name padded to
        // a column before its label, here cool and Cooling.
        ShellFixture.Result list = ShellFixture.gshAt(ahu, "vs list", null);
        assertTrue(list.out.contains("Definition " + base + "/def has the following value sets:"), list.out);
        assertTrue(list.out.contains("cool            Cooling"), list.out);
        // Applying cool on the sp point copies the set's sp value, 18, into the equipment; vs get
        // then prints the label of the set in use.
        assertEquals(0, ShellFixture.gshAt(ahu + "/sp", "vs set cool", null).status);
        assertEquals("18", value(ahu + "/sp"));
        assertEquals("Cooling", ShellFixture.gshAt(ahu, "vs get", null).out.trim());
        // DEFAULT brings back the template value, 20 from def/sp, not the equipment's earlier 21.
        ShellFixture.gshAt(ahu, "vs set DEFAULT", null);
        assertEquals("20", value(ahu + "/sp"));
        ShellFixture.Result bad = ShellFixture.gshAt(ahu, "vs set warm", null);
        assertEquals(2, bad.status);
        assertTrue(bad.out.contains("has no value set \"warm\""), bad.out);
        // A misspelt subcommand gives status 127, unlike the 2 for an unknown set name.
        assertEquals(127, ShellFixture.gshAt(ahu, "vs lists", null).status);
    }

    @Test
    void nodestatFollowsAttachmentAndStatus() throws Exception {
        String base = ModelFixture.model("ns");
        String ahu = base + "/ahu";
        // While no device names ahu as its equipment, reading from the field is refused.
        assertTrue(ShellFixture.gshAt(ahu, "nodestat readfield", null).out.contains("Can read from field: false"));
        // Writing ~equipment directly, without the attach command, is enough for field writes to
        // be allowed on a child point.
        CoreDatabaseServer.putNode(base + "/dev/~equipment", ahu);
        assertTrue(ShellFixture.gshAt(ahu + "/sp", "nodestat writefield", null).out.contains("Can write to field: true"));
        // A ~status of u makes the node read-only: bare nodestat lists it as READ_ONLY_U, reads
        // become allowed, and field writes and database edits are refused.
        CoreDatabaseServer.putNode(ahu + "/~status", "u");
        assertTrue(ShellFixture.gsh("nodestat", "").out.contains("List entry: " + ahu + ": READ_ONLY_U"));
        assertTrue(ShellFixture.gshAt(ahu, "nodestat readfield", null).out.contains("Can read from field: true"));
        assertTrue(ShellFixture.gshAt(ahu, "nodestat writefield", null).out.contains("Can write to field: false"));
        assertTrue(ShellFixture.gshAt(ahu, "nodestat editdb", null).out.contains("Can edit the database: false"));
        // For the model's parent node the check ends in a CoreNotFoundException, which nodestat
        // prints in its output.
        assertTrue(ShellFixture.gshAt(base, "nodestat editdb", null).out.contains("Exception: com.callazo.green.core.data.CoreNotFoundException"));
        assertEquals("Say what?", ShellFixture.gsh("nodestat lst", "").out.trim());
    }

    @Test
    void rebuilddefBringsEquipmentInLineKeepingValues() throws Exception {
        String base = ModelFixture.model("rb");
        // Rebuilding ahu from def keeps sp at its own 21 rather than the template's 20, adds fan
        // as off from the template, drops old because def lacks it, and leaves ~definition
        // pointing at def.
        ShellFixture.Result r = ShellFixture.gsh("rebuilddef " + base + "/ahu", "");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Rebuilding : def") && r.out.contains("100% Complete.     1 instances."), r.out);
        assertEquals("21", value(base + "/ahu/sp"));
        assertEquals("off", value(base + "/ahu/fan"));
        assertNull(value(base + "/ahu/old"));
        assertEquals(base + "/def", value(base + "/ahu/~definition"));
        // dev carries the device type 204, neither driver nor equipment, so rebuilddef refuses it.
        ShellFixture.Result bad = ShellFixture.gsh("rebuilddef " + base + "/dev", "");
        assertTrue(bad.out.contains("Current location must be a driver or equipment node."), bad.out);
    }

    @Test
    void stresstestsReloadsDefinitionsAndSimulatesUsers() throws Exception {
        String base = ModelFixture.model("st");
        // Unlike rebuilddef, the reload test leaves sp at the template's 20 rather than the
        // equipment's 21, while old is still dropped.
        ShellFixture.Result r = ShellFixture.gsh("stresstests reload", "");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Reload Definition Test starting..."), r.out);
        assertEquals("20", value(base + "/ahu/sp"));
        assertNull(value(base + "/ahu/old"));
        // Only the summary line is checked here, not the times it reports.
        ShellFixture.Result users = ShellFixture.gsh("stresstests simulateuser 2 1 2", "");
        assertTrue(users.out.contains("Average time to navigate eqInsts for all users:"), users.out);
        // An unknown test name ends with status 2.
        ShellFixture.Result bad = ShellFixture.gsh("stresstests reboot", "");
        assertEquals(2, bad.status);
    }

    @Test
    void vrouterWritesTheRoutersDevicesAndHistoricalTrends() throws Exception {
        // Needs the node type table but not the shared model.
        ModelFixture.nodeTypes();
        String net = "/trees/network/vr/ip";
        CoreDatabaseServer.putNode("/trees/network/vr/~nodetype", "105");
        CoreDatabaseServer.putNode(net + "/~nodetype", "202");
        CoreDatabaseServer.putNode(net + "/~networknumber", "1");
        CoreDatabaseServer.putNode(net + "/~mediatype", "bacnet/ip");
        String router = net + "/r1";
        device(router, "233", "7001", "192.168.1.5");
        CoreDatabaseServer.putNode(router + "/mstp/~nodetype", "202");
        CoreDatabaseServer.putNode(router + "/mstp/~networknumber", "20");
        String dev = router + "/mstp/d1";
        device(dev, "204", "7002", "3");
        // The device names equipment ahu, whose point zt holds trend log tl (230) with the
        // historian enabled; this trend is what the trend checks below look for.
        CoreDatabaseServer.putNode(dev + "/~equipment", "/trees/geographic/vr/ahu");
        String trend = "/trees/geographic/vr/ahu/zt/tl";
        CoreDatabaseServer.putNode("/trees/geographic/vr/ahu/~nodetype", "207");
        CoreDatabaseServer.putNode("/trees/geographic/vr/ahu/~instancenumber", "4");
        CoreDatabaseServer.putNode("/trees/geographic/vr/ahu/zt/~nodetype", "231");
        CoreDatabaseServer.putNode(trend + "/~nodetype", "230");
        CoreDatabaseServer.putNode(trend + "/~trendtype", "5");
        CoreDatabaseServer.putNode(trend + "/historian_enabled", "true");
        CoreDatabaseServer.putNode(trend + "/object_identifier", "trend_log:9");
        CoreDatabaseServer.putNode(trend + "/object_name", "zone_temp_tl");
        CoreDatabaseServer.putNode(trend + "/buffer_size", "500");
        CoreDatabaseServer.putNode(trend + "/log_interval", "30000");
        CoreDatabaseServer.putNode(trend + "/notification_threshold", "400");
        CoreDatabaseServer.putNode("/trees/config/system/device_instance", "1");

        // vrouter writes vr.xml into the system directory, and the checks read it back as UTF-8.
        ShellFixture.Result r = ShellFixture.gsh("vrouter vr.xml", "");
        assertEquals(0, r.status, r.err);
        String xml = new String(Files.readAllBytes(new File(com.callazo.green.core.main.Core.getSystemDirectory(), "vr.xml").toPath()), "UTF-8");
        // Each attribute run must appear verbatim and in this order. The trend's instance 9 comes
        // from trend_log:9, and the expected interval is 300 for a log_interval of 30000.
        assertTrue(xml.contains("p:address=\"192.168.1.5\" scope=\"prototype\" p:ipnet=\"1\" p:instance=\"7001\""), xml);
        assertTrue(xml.contains("p:networkNumber=\"20\""), xml);
        assertTrue(xml.contains("p:instance=\"7002\" p:address=\"3\""), xml);
        assertTrue(xml.contains("p:instance=\"9\" p:bufferSize=\"500\" p:interval=\"300\" p:historianThreshold=\"400\" p:objectName=\"zone_temp_tl\""), xml);
        assertTrue(xml.trim().endsWith("</beans>"), xml);
        // Without a file name vrouter ends with status 1.
        assertEquals(1, ShellFixture.gsh("vrouter", "").status);
    }

    /**
     * Writes a device's type, a device id of the form 8:instance, the same instance number and the
     * given address as ~macaddress, which is an IP address for routers and a plain number for d1.
     */
    private static void device(String path, String type, String instance, String mac) {
        CoreDatabaseServer.putNode(path + "/~nodetype", type);
        CoreDatabaseServer.putNode(path + "/~deviceid", "8:" + instance);
        CoreDatabaseServer.putNode(path + "/~instancenumber", instance);
        CoreDatabaseServer.putNode(path + "/~macaddress", mac);
    }

    @Test
    void checklimitsCountsTheSystemsAndEachDeviceManagersCcnDevices() throws Exception {
        ModelFixture.nodeTypes();
        // Before any #bacnetip node exists, the count falls back to 0 and the error names
        // #bacnetip.
        ShellFixture.Result none = ShellFixture.gsh("checklimits", "");
        assertTrue(none.out.contains("System limit for Devices 0"), none.out);
        assertTrue(none.err.contains("Failed to get device count: No node #bacnetip"), none.err);

        // The network is named #bacnetip because that is the node the count looks up.
        String net = "/trees/network/cl/#bacnetip";
        CoreDatabaseServer.putNode(net + "/~networknumber", "1");
        device(net + "/r1", "233", "7101", "10.0.0.1");
        device(net + "/r1/mstp/d1", "204", "7102", "1");
        String manager = net + "/dm";
        // dm is a device manager, through the ivuintegrator role, with CCN element 10; the CCN
        // listing shows it as (0,10).
        device(manager, "204", "7103", "10.0.0.2");
        CoreDatabaseServer.putNode(manager + "/~roles", "ivuintegrator");
        CoreDatabaseServer.putNode(manager + "/~ccnelement", "10");
        // Three equipment nodes below the manager with bus and element pairs (0,5), (2,7) and
        // (-1,-1); only the first two are expected in the listing, giving the total of 2.
        for (String[] eq : new String[][] {{"ahu", "0", "5"}, {"chiller", "2", "7"}, {"unset", "-1", "-1"}}) {
            CoreDatabaseServer.putNode(manager + "/" + eq[0] + "/~nodetype", "207");
            CoreDatabaseServer.putNode(manager + "/" + eq[0] + "/~ccnbus", eq[1]);
            CoreDatabaseServer.putNode(manager + "/" + eq[0] + "/~ccnelement", eq[2]);
        }
        ShellFixture.Result count = ShellFixture.gsh("checklimits", "");
        // Three is the number of device() calls above: router r1, device d1 below it, and manager
        // dm.
        assertTrue(count.out.contains("Device Count is 3"), count.out + count.err);
        ShellFixture.Result ccn = ShellFixture.gsh("checklimits CCN", "");
        assertTrue(ccn.out.contains("2 Ccn Devices under Device Manager (0,10) " + manager), ccn.out);
        assertTrue(ccn.out.contains(". (0,5)") && ccn.out.contains(". (2,7)") && ccn.out.contains("2 Ccn Devices total."), ccn.out);
        // An unknown argument prints nothing.
        assertEquals("", ShellFixture.gsh("checklimits bogus", "").out);
    }

    @Test
    void systemstatsNeedsTheLicensedProductFamily() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("systemstats", "");
        assertEquals(2, r.status);
        assertEquals("Error: command available for IV product family only.", r.out.trim());
    }

    @Test
    void modemstatTellsThereAreNoModems() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("modemstat", "");
        assertEquals(0, r.status, r.err);
        // Either capitalisation of the message is accepted.
        assertTrue(r.out.contains("no modems") || r.out.contains("No modems"), r.out);
    }
}
