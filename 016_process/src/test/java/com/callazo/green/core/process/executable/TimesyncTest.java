/*
 * Tests of the timesync command against the simulated device of a FieldFixture. A plain run sets
 * the device's clock. A network flagged with ~timesyncdisabled refuses the sync with status 2
 * unless -force is given. A device node whose device id gets no answer fails with status 2. Each
 * test builds a fresh fixture and stops it afterwards.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimesyncTest {
    /**
     * Rebuilt before each test, so the device's last time sync starts out null every time.
     */
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("tsnet", 4401);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    /** Waits a little for the unconfirmed time sync to arrive. */
    private String lastSync() throws InterruptedException {
        // The command returns before the device records the unconfirmed sync, so this polls up to
        // 50 times, 20 ms apart (about one second). It returns null if nothing arrives.
        for (int i = 0; i < 50 && f.device.getFieldServices().getLastTimeSync() == null; i++)
            Thread.sleep(20);
        return f.device.getFieldServices().getLastTimeSync();
    }

    @Test
    void setsTheClockOfTheDevice() throws Exception {
        ShellFixture.Result r = f.at(f.dev, "timesync");
        assertEquals(0, r.status, r.err);
        // The device's recorded sync must begin with today's date in the yyyy-MM-dd form of
        // LocalDate.toString, so only the day is pinned.
        assertTrue(lastSync().startsWith(LocalDate.now().toString()), lastSync());
    }

    @Test
    void aDisabledSiteTakesATimeSyncOnlyWhenForced() throws Exception {
        // The flag sits on the network node itself.
        CoreDatabaseServer.putNode(f.net + "/~timesyncdisabled", "true");
        ShellFixture.Result r = f.at(f.dev, "timesync");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("Timesync is disabled at " + f.net), r.err);
        // No sync is expected, so a poll for it would not end early; a fixed pause gives a stray
        // sync time to land before the null check.
        Thread.sleep(100);
        assertNull(f.device.getFieldServices().getLastTimeSync());
        assertEquals(0, f.at(f.dev, "timesync -force").status);
        assertTrue(lastSync() != null);
    }

    @Test
    void aDeviceThatCannotBeFoundFailsTheSync() throws Exception {
        // A device node under a child the fixture never set up, with a device id the test expects
        // nothing to answer.
        CoreDatabaseServer.putNode(f.net + "/lost/~nodetype", "204");
        CoreDatabaseServer.putNode(f.net + "/lost/~deviceid", "8:4499");
        ShellFixture.Result r = f.at(f.net + "/lost", "timesync");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("Timesync failed for " + f.net + "/lost: Device 8:4499 could not be found"), r.err);
    }
}
