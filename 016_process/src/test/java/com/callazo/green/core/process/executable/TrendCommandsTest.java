/*
 * Tests the simtrends command, which fills trend logs below a GEO-tree location with made-up
 * samples. It is run both with a fixed sample interval and with a CSV pattern file, and it also
 * rejects a zero interval, a location outside the GEO tree and a missing pattern file. Helpers
 * create trend log nodes and read back a log's samples from its own file in the data directory.
 * Node writes go through the fully qualified database CoreDatabaseServer, while the imported data
 * CoreDatabaseServer is used only for the trend database.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Trend samples made up by simtrends, in the trend database. */
class TrendCommandsTest {
    /**
     * Gives the node type 230 and a log_interval child, then returns the same path so a call can
     * be assigned straight away.
     */
    private static String trendLog(String path, String interval) {
        com.callazo.green.core.database.CoreDatabaseServer.putNode(path + "/~nodetype", "230");
        com.callazo.green.core.database.CoreDatabaseServer.putNode(path + "/log_interval", interval);
        return path;
    }

    /**
     * Reads <dataDir>/trends/<dbid>.trend, one line per sample, keyed by the node's dbid;
     * Files.readAllLines throws if the log was never written.
     */
    private static List<String> samples(String path) throws Exception {
        long dbid = com.callazo.green.core.database.CoreDatabaseServer.getDbid(path);
        return Files.readAllLines(new File(com.callazo.green.core.database.CoreDatabaseServer.getDataDir(), "trends/" + dbid + ".trend").toPath());
    }

    @Test
    void simtrendsFillsTheTrendLogsBelowTheLocation() throws Exception {
        ModelFixture.nodeTypes();
        String a = trendLog("/trees/geographic/st1/ahu/zt/trend_log", "6000");
        String billing = trendLog("/trees/geographic/st1/tenant_billing/trend_log", "6000");
        // Expects 48 samples in log a. The last of them, index 47, starts with its sequence number
        // 48 and a tab, so numbering starts at 1.
        ShellFixture.Result r = ShellFixture.gshAt("/trees/geographic/st1", "simtrends 60 2", null);
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Collecting Normal historical trends") && r.out.contains(a + ": 48 samples"), r.out);
        List<String> lines = samples(a);
        assertEquals(48, lines.size());
        assertTrue(lines.get(47).startsWith("48\t"), lines.get(47));
        // The log below tenant_billing is expected to be skipped, so the trend database has no
        // metadata for it.
        assertTrue(CoreDatabaseServer.getTrendDB().selectMetaData(null, billing, false) == null);

        assertTrue(ShellFixture.gshAt("/trees/geographic/st1", "simtrends 0", null).out.contains("Sample interval must be greater than 0"));
        assertTrue(ShellFixture.gshAt("/trees/network", "simtrends 15 1", null).out.contains("Trends can only be simulated from the GEO tree."));
    }

    @Test
    void simtrendsFollowsAPatternFile() throws Exception {
        ModelFixture.nodeTypes();
        // log_interval 8640000 is reported as "log interval: 86400 seconds", so the stored value
        // is read as hundredths of a second: 8640000 / 100 = 86400, one day.
        String log = trendLog("/trees/geographic/st2/oat/trend_log", "8640000");
        // A path named in the pattern file with no trend log below it, used to produce the skip
        // message.
        com.callazo.green.core.database.CoreDatabaseServer.putNode("/trees/geographic/st2/noop", "");
        StringBuilder csv = new StringBuilder("GQL Path,Random,Max,Weekly,Daily,Monthly,Yearly\n");
        csv.append("oat,0,80,1,1440.5,1,1\n");
        // Eleven continuation rows with an empty path. Rows 1 to 6 put 1 in the Weekly column and
        // rows 7 to 11 leave it empty, and every row sets Monthly to 1. For example, i = 3 appends
        // ",,,1,,1," and i = 8 appends ",,,,,1,".
        for (int i = 1; i < 12; i++)
            csv.append(",,,").append(i < 7 ? "1" : "").append(",,1,\n");
        csv.append("noop,0,1,1,1440.5,1,1\n");
        // Written to Core's system directory, where the command is expected to find the bare file
        // name given on its command line.
        Files.write(new File(Core.getSystemDirectory(), "pattern.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));

        ShellFixture.Result r = ShellFixture.gshAt("/trees/geographic/st2", "simtrends pattern-file=pattern.csv", null);
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("log interval: 86400 seconds"), r.out);
        assertTrue(r.out.contains("Skipping path (noop) because it does not have a trend log associated with it."), r.out);
        List<String> lines = samples(log);
        // At one sample a day, the run yields between 1 and 366 samples.
        assertTrue(lines.size() >= 1 && lines.size() <= 366, "" + lines.size());
        assertTrue(lines.get(0).endsWith("\t2\t0\t40.0"), lines.get(0));
        // a second run replaces the samples
        ShellFixture.gshAt("/trees/geographic/st2", "simtrends pattern-file=pattern.csv", null);
        // An unchanged count after the second run shows the old samples were replaced rather than
        // added to.
        assertEquals(lines.size(), samples(log).size());
        r = ShellFixture.gshAt("/trees/geographic/st2", "simtrends pattern-file=nosuch.csv", null);
        // A missing pattern file gives status 2 and an error on err.
        assertEquals(2, r.status, r.out);
        assertTrue(r.err.contains("Could not read pattern file"), r.err);
    }
}
