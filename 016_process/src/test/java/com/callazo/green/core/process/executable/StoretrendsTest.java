/*
 * Tests that storetrends copies the records of historian-enabled trend logs from the controller
 * into .trend files. Setup builds equipment of type 207, controlled by the fixture's device, with
 * two trend log nodes: historian on for object 3 and off for object 4. The device's logs each get
 * a capacity of 20 and 25 records one minute apart. samples finds the file for a node through its
 * database id. A second run must add only the records not stored yet.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** storetrends: the records of the controller's trend logs, read with ReadRange, into the trend database. */
class StoretrendsTest {
    private static final String GEO = "/trees/geographic/histsite";
    /**
     * A fixed epoch time in milliseconds keeps the expected timestamps exact.
     */
    private static final long T0 = 1_700_000_000_000L;
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("histnet", 4451);
        CoreDatabaseServer.removeNode(GEO);
        CoreDatabaseServer.putNode(GEO + "/ahu/~nodetype", "207");
        CoreDatabaseServer.putNode(GEO + "/ahu/~controldevice", f.dev);
        trendLog(GEO + "/ahu/zt/trend_log", "trend_log:3", "true");
        trendLog(GEO + "/ahu/sp/trend_log", "trend_log:4", "false");
        // Each log keeps 20 records, so of the 25 added below only records 6 to 25 remain.
        f.device.getTrendLogs().addTrendLog(3, "ZT log", 20);
        f.device.getTrendLogs().addTrendLog(4, "SP log", 20);
        for (int i = 1; i <= 25; i++) {
            // Record i is stamped T0 + i minutes. Log 3 holds 70 + i, so record 6 is 76; log 4
            // holds i.
            f.device.getTrendLogs().addRecord(3, T0 + i * 60_000L, 70 + i);
            f.device.getTrendLogs().addRecord(4, T0 + i * 60_000L, i);
        }
    }

    private static void trendLog(String path, String objectId, String historian) {
        CoreDatabaseServer.putNode(path + "/~nodetype", "230");
        CoreDatabaseServer.putNode(path + "/object_identifier", objectId);
        CoreDatabaseServer.putNode(path + "/historian_enabled", historian);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    private static File samples(String path) {
        // Files are named trends/<dbid>.trend under the database data directory.
        return new File(CoreDatabaseServer.getDataDir(), "trends/" + CoreDatabaseServer.getDbid(path) + ".trend");
    }

    @Test
    void storesTheRecordsNotStoredYetOfHistorianLogs() throws Exception {
        ShellFixture.Result r = f.at(GEO, "storetrends");
        assertEquals(0, r.status, r.err);
        List<String> lines = Files.readAllLines(samples(GEO + "/ahu/zt/trend_log").toPath());
        // the buffer keeps the last 20 of 25 records, more than one ReadRange returns
        assertEquals(20, lines.size());
        // The first stored line is record 6, stamped T0 + 360000, with value 76.0.
        assertEquals("6\t" + (T0 + 6 * 60_000L) + "\t2\t0\t76.0", lines.get(0));
        assertTrue(lines.get(19).startsWith("25\t"), lines.get(19));
        // Log 4 has historian_enabled false, so no file is written for it.
        assertFalse(samples(GEO + "/ahu/sp/trend_log").exists());

        // After record 26 is added, a run at the ahu node appends only that record, giving 21
        // lines.
        f.device.getTrendLogs().addRecord(3, T0 + 26 * 60_000L, 99.5f);
        assertEquals(0, f.at(GEO + "/ahu", "storetrends").status);
        lines = Files.readAllLines(samples(GEO + "/ahu/zt/trend_log").toPath());
        assertEquals(21, lines.size());
        assertEquals("26\t" + (T0 + 26 * 60_000L) + "\t2\t0\t99.5", lines.get(20));
    }

    @Test
    void failsForALogTheDeviceLacksOrADeviceNotAnswering() throws Exception {
        // The device has no trend log 9, so the run fails with status 2 and an error naming the
        // log node.
        CoreDatabaseServer.putNode(GEO + "/ahu/zt/trend_log/object_identifier", "trend_log:9");
        ShellFixture.Result r = f.at(GEO, "storetrends");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Failed to store the trends of " + GEO + "/ahu/zt/trend_log: "), r.err);
        CoreDatabaseServer.putNode(GEO + "/ahu/zt/trend_log/object_identifier", "trend_log:3");
        // With the control device pointing at a path where nothing answers, the run fails with "No
        // answer".
        CoreDatabaseServer.putNode(GEO + "/ahu/~controldevice", f.net + "/gone");
        r = f.at(GEO, "storetrends");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("No answer"), r.err);
    }
}
