package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ccnfixlink (CCN control link), url (URL translation) and upgradejsp (JSP pages to standards mode). */
class LinkUrlJspCommandsTest {
    /**
     * Starts the shell and writes the node-type table over any there, so 204, 207 and 601 mean
     * what these tests expect.
     */
    private static void nodeTypes() throws Exception {
        ShellFixture.start();
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        Files.write(table.toPath(), ("category.device=0x1000\ncategory.equipment=0x2000\ncategory.driver=0x100000\n"
                + "category.ccn=0x8000000\ntype.204=bacnet_device,device\ntype.601=ccn_device,device,ccn\n"
                + "type.207=bacnet_equipment,equipment\ntype.210=driver,driver\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String value(String path) {
        return CoreDatabaseServer.getNodeValue(path);
    }

    @Test
    void ccnfixlinkMakesTheControlDeviceAgainFromItsAddress() throws Exception {
        nodeTypes();
        String group = "/trees/network/fixsite/ccn";
        String ahu = "/trees/geographic/fix/ahu";
        CoreDatabaseServer.putNode("/trees/network/fixsite/~sitenumber", "1");
        CoreDatabaseServer.putNode(group + "/~nodetype", "599");
        CoreDatabaseServer.putNode(group + "/old/~nodetype", "601");
        CoreDatabaseServer.putNode(group + "/old/~networknumber", "2");
        CoreDatabaseServer.putNode(group + "/old/~macaddress", "17");
        CoreDatabaseServer.putNode(ahu + "/~nodetype", "207");
        // The equipment points at the old CCN device, whose network number 2 and address 17 are
        // what ccnfixlink rebuilds from.
        CoreDatabaseServer.putNode(ahu + "/~controldevice", group + "/old");

        ShellFixture.Result r = ShellFixture.gshAt(ahu, "ccnfixlink", null);
        assertEquals("Control link for ahu is repaired.\n", r.out, r.err);
        // The old node is gone, replaced in the same group by one named ccn_<network>_<address>,
        // here ccn_2_17, which carries the same type, network and address; the equipment's link,
        // ccnbus and ccnelement follow it.
        assertNull(value(group + "/old"));
        assertEquals(group + "/ccn_2_17", value(ahu + "/~controldevice"));
        assertEquals("601", value(group + "/ccn_2_17/~nodetype"));
        assertEquals("2", value(group + "/ccn_2_17/~networknumber"));
        assertEquals("17", value(group + "/ccn_2_17/~macaddress"));
        assertEquals("2", value(ahu + "/~ccnbus"));
        assertEquals("17", value(ahu + "/~ccnelement"));

        // Run at the group node rather than at equipment, the command only prints a refusal.
        assertEquals("Location node has to be Bacnet equipment\n", ShellFixture.gshAt(group, "ccnfixlink", null).out);
        // equipment a BACnet device controls is no CCN equipment: nothing is done
        CoreDatabaseServer.putNode("/trees/network/fixsite/dev/~nodetype", "204");
        CoreDatabaseServer.putNode("/trees/network/fixsite/dev/~deviceid", "8:77");
        CoreDatabaseServer.putNode(ahu + "/~controldevice", "/trees/network/fixsite/dev");
        // Empty output: neither a repair nor a refusal.
        assertEquals("", ShellFixture.gshAt(ahu, "ccnfixlink", null).out);
    }

    @Test
    void urlTranslatesBacnetUrlsWhoseObjectIsInTheDatabase() throws Exception {
        nodeTypes();
        String dev = "/trees/network/urlnet/dev";
        CoreDatabaseServer.putNode(dev + "/~nodetype", "204");
        CoreDatabaseServer.putNode(dev + "/~deviceid", "8:5100");
        // Object av3 has id 2:3 in device 8:5100, which the URLs below name as 5100.
        CoreDatabaseServer.putNode(dev + "/av3/~objectid", "2:3");
        CoreDatabaseServer.putNode(dev + "/av3/present_value", "21");
        CoreDatabaseServer.putNode(dev + "/drv/~nodetype", "210");
        // AV:3 and 2:3 both resolve to av3, so a URL may name the object type by abbreviation or
        // by number.
        CoreDatabaseServer.putNode(dev + "/drv/a/~url", "bacnet://5100/AV:3");
        CoreDatabaseServer.putNode(dev + "/drv/b/~url", "bacnet://5100/2:3/present_value");
        // c names an object not in the database and d names another device, so both are left as
        // they were.
        CoreDatabaseServer.putNode(dev + "/drv/c/~url", "bacnet://5100/AV:9");
        CoreDatabaseServer.putNode(dev + "/drv/d/~url", "bacnet://5101/AV:3");

        ShellFixture.Result r = ShellFixture.gshAt(dev, "url trans", null);
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Translation complete."), r.out);
        // A URL naming only the object becomes exp: followed by the object's path, and one naming
        // a property appends it as a child path.
        assertEquals("exp:" + dev + "/av3", value(dev + "/drv/a/~url"));
        assertEquals("exp:" + dev + "/av3/present_value", value(dev + "/drv/b/~url"));
        assertEquals("bacnet://5100/AV:9", value(dev + "/drv/c/~url"));
        assertEquals("bacnet://5101/AV:3", value(dev + "/drv/d/~url"));

        // At /trees/network the command finds nothing to fix up and fails with status 2.
        r = ShellFixture.gshAt("/trees/network", "url trans", null);
        assertEquals(2, r.status);
        assertTrue(r.err.contains("Failed to fix up URLS"), r.err);
    }

    @Test
    void upgradejspPutsThePagesBelowADirectoryInStandardsMode() throws Exception {
        // start returns a directory, and the temporary directory is made below it.
        File dir = Files.createTempDirectory(ShellFixture.start().toPath(), "jsp").toFile();
        File page = new File(dir, "lvl5/page.jsp");
        Files.createDirectories(page.getParentFile().toPath());
        // The unit-less lengths 100, 5 and 20 should gain px, while 0, 1.5em and the z-index stay
        // as they are.
        Files.write(page.toPath(), ("<%@ page contentType=\"text/html\" %>\n<html><head><style>td { width: 100; margin: 0 5 }</style></head>"
                + "<body><div style=\"height:20;top:0;font-size:1.5em;z-index:3\">x</div></body></html>\n").getBytes(StandardCharsets.UTF_8));
        File old = new File(dir, "old.jsp");
        Files.write(old.toPath(), "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n<html></html>".getBytes(StandardCharsets.UTF_8));

        ShellFixture.Result r = ShellFixture.gsh("upgradejsp " + dir.getAbsolutePath(), "");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Begin JSP Update") && r.out.contains("Updated: " + page.getAbsolutePath()), r.out);
        // The HTML5 doctype goes after the page directive, directly before <html>.
        assertEquals("<%@ page contentType=\"text/html\" %>\n<!DOCTYPE html>\n<html><head><style>td { width: 100px; margin: 0 5px }</style></head>"
                + "<body><div style=\"height:20px;top:0;font-size:1.5em;z-index:3\">x</div></body></html>\n",
                new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        // An HTML 4.01 doctype is replaced by the HTML5 one.
        assertEquals("<!DOCTYPE html>\n<html></html>", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));

        r = ShellFixture.gsh("upgradejsp " + old.getAbsolutePath(), "");
        // A page already in standards mode is reported as needing no change.
        assertTrue(r.out.contains("No change needed: " + old.getAbsolutePath()), r.out);
        r = ShellFixture.gsh("upgradejsp " + new File(dir, "none.jsp").getAbsolutePath(), "");
        // For a path that does not exist the header is printed, but no update begins.
        assertTrue(r.out.contains("Upgrade JSP ]") && !r.out.contains("Begin JSP Update"), r.out);
    }
}
