/*
 * Tests mergetool, which writes database nodes and trend samples to a clipping file in the system
 * directory and reads one back. The first test exports a site, a device and a trend log, changes
 * the site number and gives the device id to another node, then imports and checks that the
 * conflict and the problem are reported rather than applied. The second imports a hand-written
 * clipping and checks the messages for a missing file, a malformed clipping, a bad site number and
 * an unknown subcommand. The third imports nodes and then trends in two steps of one session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** mergetool: the system exported as a clipping and merged back, nodes and trends in one or two steps. */
class MergetoolTest {
    private static final String NET = "/trees/network/mtsite";
    /**
     * Trend log node whose samples are kept in a trend file named by its database id.
     */
    private static final String LOG = "/trees/geographic/mtgeo/zt/trend_log";

    private static List<String> samples() throws Exception {
        // One line per sample, read from the trend file named by the log's dbid below the data
        // directory.
        return Files.readAllLines(new File(CoreDatabaseServer.getDataDir(), "trends/" + CoreDatabaseServer.getDbid(LOG) + ".trend").toPath());
    }

    @Test
    void exportsTheSystemAndMergesItBackKeepingTheSystemsIdentities() throws Exception {
        ModelFixture.nodeTypes();
        CoreDatabaseServer.putNode(NET + "/~sitenumber", "11");
        CoreDatabaseServer.putNode(NET + "/net/~networknumber", "101");
        CoreDatabaseServer.putNode(NET + "/net/dev/~nodetype", "204");
        CoreDatabaseServer.putNode(NET + "/net/dev/~deviceid", "8:9101");
        CoreDatabaseServer.putNode(LOG + "/~nodetype", "230");
        CoreDatabaseServer.putNode(LOG + "/log_interval", "6000");
        ShellFixture.gshAt("/trees/geographic/mtgeo", "simtrends 60 1", null);
        // simtrends gives this log 24 samples, the count the import below must leave unchanged
        // rather than double.
        assertEquals(24, samples().size());

        ShellFixture.Result r = ShellFixture.gsh("mergetool export mt.clipping", "");
        assertTrue(r.out.contains("Percent complete: 100.00%") && r.out.contains("(min)."), r.out + r.err);
        // The file starts with the line "clipping 1", then node lines of path, tab and value, and
        // trend lines followed by their samples.
        List<String> clipping = Files.readAllLines(new File(Core.getSystemDirectory(), "mt.clipping").toPath());
        assertEquals("clipping 1", clipping.get(0));
        assertTrue(clipping.contains("node " + NET + "/~sitenumber\t11") && clipping.contains("trend " + LOG), clipping.toString());

        CoreDatabaseServer.removeNode("/trees/geographic/mtgeo");
        // The database now disagrees with the clipping: the site number is 12, and 8:9101 belongs
        // to another device.
        CoreDatabaseServer.putNode(NET + "/~sitenumber", "12");
        CoreDatabaseServer.removeNode(NET + "/net/dev");
        CoreDatabaseServer.putNode(NET + "/net/other/~deviceid", "8:9101");
        r = ShellFixture.gsh("mergetool import mt.clipping", "");
        // The conflict leaves the current 12, and the imported device gets no id, because 8:9101
        // is already in use.
        assertTrue(r.out.contains("Conflict found: code=[SITE_NUMBER] path=[" + NET + "] oldValue=[12] newValue=[11]"), r.out);
        assertTrue(r.out.contains("Problem found: code=[DEVICE_ID] path=[" + NET + "/net/dev] msg=[deviceid 8:9101 is "
                + NET + "/net/other's already]"), r.out);
        assertEquals("12", CoreDatabaseServer.getNodeValue(NET + "/~sitenumber"));
        assertNull(CoreDatabaseServer.getNodeValue(NET + "/net/dev/~deviceid"));
        // The log removed with mtgeo returns with its interval, and its file still holds 24
        // samples.
        assertEquals("6000", CoreDatabaseServer.getNodeValue(LOG + "/log_interval"));
        assertEquals(24, samples().size());
    }

    @Test
    void importsAClippingFileAndRefusesWhatIsNoClipping() throws Exception {
        ModelFixture.nodeTypes();
        File file = new File(Core.getSystemDirectory(), "two.clipping");
        // Values are escaped in the file, so x\ty becomes x, a tab and y; the sample line is
        // copied into the trend file as it stands.
        Files.write(file.toPath(), ("clipping 1\nfragment /trees/geographic/mt2\nnode /trees/geographic/mt2\t\n"
                + "node /trees/geographic/mt2/log\tx\\ty\nnode /trees/geographic/mt2/log/~nodetype\t230\n"
                + "trend /trees/geographic/mt2/log\nsample 7\t1700000000000\t2\t0\t5.5\n").getBytes(StandardCharsets.UTF_8));
        ShellFixture.Result r = ShellFixture.gsh("mergetool import two.clipping", "");
        assertEquals("x\ty", CoreDatabaseServer.getNodeValue("/trees/geographic/mt2/log"), r.out + r.err);
        List<String> lines = Files.readAllLines(new File(CoreDatabaseServer.getDataDir(),
                "trends/" + CoreDatabaseServer.getDbid("/trees/geographic/mt2/log") + ".trend").toPath());
        assertEquals(List.of("7\t1700000000000\t2\t0\t5.5"), lines);

        assertTrue(ShellFixture.gsh("mergetool nodes none.clipping", "").out.contains("Export file does not exist."));
        // A clipping with a line it cannot read is refused, naming the line number and the line
        // itself.
        Files.write(file.toPath(), "clipping 1\nnode /x\ty\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(ShellFixture.gsh("mergetool nodes two.clipping", "").out
                .contains("The specified library file is invalid. [line 2: not an item of a clipping: node /x\ty]"));
        CoreDatabaseServer.putNode("/trees/network/mtbad/~sitenumber", "none");
        // Export checks site numbers first, and a site whose number is "none" stops it with a
        // message.
        assertTrue(ShellFixture.gsh("mergetool export", "").out.contains("Site /trees/network/mtbad has no valid site number"));
        CoreDatabaseServer.removeNode("/trees/network/mtbad");
        // An unknown subcommand prints the usage.
        assertTrue(ShellFixture.gsh("mergetool bogus", "").out.contains("mergetool export [<export file>]"));
    }

    @Test
    void importsNodesAndThenTheirTrendsOnce() throws Exception {
        ModelFixture.nodeTypes();
        Files.write(new File(Core.getSystemDirectory(), "steps.clipping").toPath(), ("clipping 1\nfragment /trees/geographic/mt3\n"
                + "node /trees/geographic/mt3\t\nnode /trees/geographic/mt3/log\t\nnode /trees/geographic/mt3/log/~nodetype\t230\n"
                + "trend /trees/geographic/mt3/log\nsample 3\t1700000000000\t2\t0\t1.5\n").getBytes(StandardCharsets.UTF_8));
        // The same session is passed to each call, so the pending node import is still there when
        // trends runs.
        UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);
        try {
            ShellFixture.gsh("mergetool nodes steps.clipping", "", user);
            // A second nodes import while one is pending is refused.
            assertTrue(ShellFixture.gsh("mergetool nodes steps.clipping", "", user).out.contains("A node import is already pending."));
            ShellFixture.Result r = ShellFixture.gsh("mergetool trends", "", user);
            assertTrue(r.out.contains("(min).") && !r.out.contains("Must first import"), r.out + r.err);
            r = ShellFixture.gsh("mergetool trends", "", user);
            // The first trends run used up the pending import, so a second asks for the nodes to
            // be imported first.
            assertTrue(r.out.contains("Must first import node portion of clipping before importing only trends."), r.out + r.err);
        } finally {
            // Closes the session even when an assert fails.
            user.close();
        }
    }
}
