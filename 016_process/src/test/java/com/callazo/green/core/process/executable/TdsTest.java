/*
 * Tests tds sessions, which read a device's trend log to give a node's value at the session's
 * time. Setup appends type 230 as trend_log to the node type table and builds ahu equipment
 * controlled by the fixture's device. ahu gets a temp/tlog trend log node and a ~color node whose
 * ~wt_reference is temp. Setup also fills the device's trend log 1 with three records timed
 * relative to now. Each test runs semicolon-separated tds commands at ahu.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TdsTest {
    private FieldFixture f;
    private String ahu;

    /**
     * Equipment of the geographic tree, run by the device, whose color takes the trend of its
     * temperature; the device's trend log 1 logged 10, 20 and 30 three hours, two hours and half
     * an hour ago.
     */
    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("tdsnet", 4491);
        // APPEND leaves the table's lines in place. The leading newline keeps the new entry on its
        // own line even if the file doesn't end with one.
        Files.write(new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME).toPath(),
                "\ntype.230=trend_log\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        ahu = "/trees/geographic/tdsgeo/ahu";
        CoreDatabaseServer.removeNode("/trees/geographic/tdsgeo");
        CoreDatabaseServer.putNode(ahu + "/~nodetype", "207");
        CoreDatabaseServer.putNode(ahu + "/~controldevice", f.dev);
        CoreDatabaseServer.putNode(ahu + "/temp/tlog/~nodetype", "230");
        CoreDatabaseServer.putNode(ahu + "/temp/tlog/object_identifier", "20:1");
        // The stored color value, which the first test checks is still 7 after the session.
        CoreDatabaseServer.putNode(ahu + "/~color", "7");
        CoreDatabaseServer.putNode(ahu + "/~color/~wt_reference", "temp");
        long now = System.currentTimeMillis();
        // Trend log 1 holds up to 10 records, so all three records below are kept.
        f.device.getTrendLogs().addTrendLog(1, "temp log", 10);
        f.device.getTrendLogs().addRecord(1, now - 3 * 3600000L, 10f);
        f.device.getTrendLogs().addRecord(1, now - 2 * 3600000L, 20f);
        f.device.getTrendLogs().addRecord(1, now - 1800000L, 30f);
    }

    @AfterEach
    void stop() {
        f.stop();
        CoreDatabaseServer.removeNode("/trees/geographic/tdsgeo");
    }

    @Test
    void showsTheTrendedValuesAtTheSessionsTime() throws Exception {
        // The first show reports 20.0, the record two hours old. After tds time, the last show
        // reports 30.0, the newest record.
        ShellFixture.Result r = f.at(ahu, "tds start; tds color; tds auto 3600; tds show; tds cache; tds time; tds show");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Marked: " + ahu + "/~color for refresh.\nRequests pending in TDS\n" + ahu + "/~color\n"), r.out);
        assertTrue(r.out.contains("STEP 1 OF 1: Reading 1 trend logs IN "), r.out);
        assertTrue(r.out.contains("\n~color\t Value: 20.0\n"), r.out);
        assertTrue(r.out.contains("Current values on nodes in list: \n" + ahu + "/~color <- " + ahu + "/temp/tlog\t Value: 20.0\n"), r.out);
        assertTrue(r.out.contains(ahu + "/temp/tlog\n   "), r.out);
        assertTrue(r.out.endsWith("Current values on nodes in list: \n" + ahu + "/~color <- " + ahu + "/temp/tlog\t Value: 30.0\n"), r.out);
        // The session only reads the values and leaves the node's stored value unchanged.
        assertEquals("7", CoreDatabaseServer.getNodeValue(ahu + "/~color"));
    }

    @Test
    void commandsNeedAStartedSessionAndAnAbsentDeviceGivesNoSamples() throws Exception {
        // tds range without tds start gives status 1 and asks for a session first.
        ShellFixture.Result r = f.at(ahu, "tds range");
        assertEquals(1, r.status);
        assertTrue(r.err.startsWith("You need to start the TDS session first"), r.err);
        assertTrue(f.at(ahu, "tds show s 99999").err.startsWith("No TDS available. Bad session id given. "));
        // With the device stopped, the session gets no samples, so the value and the cache print
        // as null. The unknown command bogus is reported on stderr.
        f.device.stop();
        r = f.at(ahu, "tds start; tds color; tds auto 3600; tds show d; tds cache; tds bogus");
        assertTrue(r.out.contains(ahu + "/~color <- " + ahu + "/temp/tlog\t Value: null\n"), r.out);
        assertTrue(r.out.contains(ahu + "/temp/tlog\n    Cache is null\n"), r.out);
        assertTrue(r.err.contains("Unknown TDS command."), r.err);
    }

    @Test
    void aStepOfZeroSecondsIsRefused() throws Exception {
        // The preemptive 30-second limit makes the test fail rather than hang if a zero step
        // loops.
        ShellFixture.Result r = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> f.at(ahu, "tds start; tds auto 0"));
        assertEquals(1, r.status);
        assertTrue(r.err.startsWith("Interval must be greater than zero seconds."), r.err);
    }
}
