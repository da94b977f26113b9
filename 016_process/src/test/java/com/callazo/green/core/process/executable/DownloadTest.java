/*
 * Drives the download shell command through the download queue to a loopback BACnet device. Setup
 * gives the fixture's device an equipment node ahu, whose point sp holds 21.5 and is bound to
 * object 2:1, sets property 85 of that object to 18 on the device, and loads a 2000-character
 * index file so that a shorter rewrite can be told apart. Each test waits for the queue to drain
 * before reading the device's file and property, the device node's markers, the status and failure
 * lists, or the values that preserve history copies back from the device.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * download over the download service to the BACnet device stand-in: a memory download writes the
 * device's index file and its equipment's parameters.
 */
class DownloadTest {
    private FieldFixture f;
    /**
     * Path of the equipment node whose point sp is bound to object 2:1 on the device.
     */
    private String ahu;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("dlnet", 4471);
        ahu = f.dev + "/ahu";
        // Type 207 is bacnet_equipment in the table FieldFixture writes.
        CoreDatabaseServer.putNode(ahu + "/~nodetype", "207");
        CoreDatabaseServer.putNode(ahu + "/sp", "21.5");
        CoreDatabaseServer.putNode(ahu + "/sp/~objectid", "2:1");
        // The device node names ahu as its equipment, which the written index then records.
        CoreDatabaseServer.putNode(f.dev + "/~equipment", ahu);
        f.device.addObject(BACnetDeviceStandIn.objid(2, 1), "sp");
        // The device starts at 18, so reading 21.5 later proves the download wrote the database
        // value, and preserve history has 18 to bring back.
        f.device.setProperty(BACnetDeviceStandIn.objid(2, 1), 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 18f)));
        // an older, longer index than the one the download writes
        char[] old = new char[2000];
        java.util.Arrays.fill(old, 'x');
        // File 94 is the one the tests read back as the index, and ISO-8859-1 keeps each character
        // to one byte.
        f.device.getFieldServices().addFile(94, "index", new String(old).getBytes(StandardCharsets.ISO_8859_1));
    }

    @AfterEach
    void stop() throws Exception {
        // Waits for the queue first so the clear does not race a task still running.
        waitForIdle();
        f.at(f.net, "download clear");
        f.stop();
    }

    private void waitForIdle() throws Exception {
        // Polls at most 100 times, 50 ms apart, so about five seconds, and returns whether or not
        // the queue has emptied; the asserts that follow catch a task still running.
        for (int i = 0; i < 100 && DownloadQueueManager.getInstance().activeOrPendingDownloadCount() > 0; i++)
            Thread.sleep(50);
    }

    @Test
    void aMemoryDownloadIsQueuedAndRunToTheDevice() throws Exception {
        CoreDatabaseServer.putNode(f.dev + "/~downloadneeded", "true");
        ShellFixture.Result r = f.at(ahu + "/sp", "download m");
        // The m flag is reported as MEMORY, and a request made at a point below the device is made
        // for the device itself.
        assertEquals("Request has been made to download device " + f.dev + " using flags MEMORY\n", r.out, r.err);
        waitForIdle();
        assertEquals("Number of active or pending download items:0\n", f.at(f.net, "download count").out);
        String index = new String(f.device.getFieldServices().getFile(94), StandardCharsets.ISO_8859_1);
        // The index writes the device id with its colon escaped as \:, the form
        // java.util.Properties uses for keys and values it stores.
        assertTrue(index.contains("device-id=8\\:4471") && index.contains("equipment=" + ahu), index);
        // No run of x is left, so the download replaced the whole file rather than writing over
        // its start.
        assertFalse(index.contains("xxx"), index);
        assertEquals(21.5f, new com.callazo.green.comm.bacnet.protocol.ASNBuffer(
                f.device.getProperty(BACnetDeviceStandIn.objid(2, 1), 85)).decodeReal(-1));
        assertTrue(Long.parseLong(CoreDatabaseServer.getNodeValue(f.dev + "/~memorydownloadtimestamp")) > 0);
        // A finished memory download removes the downloadneeded marker and records a timestamp in
        // its place.
        assertEquals(null, CoreDatabaseServer.getNodeValue(f.dev + "/~downloadneeded"));
        assertEquals("", f.at(f.net, "download enum").out);
        assertEquals("Can write to field: true\n", f.at(ahu, "nodestat writefield").out);
    }

    @Test
    void anAbsentDeviceFailsAndStaysInTheFailureList() throws Exception {
        // gone has a MAC address with no listener, so its task fails once its request times out;
        // the command still returns 0 because it only queues the task.
        ShellFixture.Result r = f.at(f.net + "/gone", "download");
        assertEquals(0, r.status, r.err);
        NetworkTask task = DownloadQueueManager.getInstance().getTask(new NetworkTaskId(f.net + "/gone"));
        // Waits up to about one second for the task to turn active, so the status list can be read
        // while it runs.
        for (int i = 0; i < 100 && !task.getWaitState().isActive(); i++)
            Thread.sleep(10);
        // while it runs, the device has the task's status
        assertEquals("List entry: " + f.net + "/gone: DISABLED_M\n", f.at(f.net, "nodestat list").out);
        waitForIdle();
        // Once the task ends the status list is empty, but the failed task stays in the failure
        // list, recorded with the flags MEMORY_BBMD.
        assertEquals("List is empty.\n", f.at(f.net, "nodestat list").out);
        assertTrue(task.getWaitState().isFailure() && task.getFailureDetails().contains("No answer"), task.getFailureDetails());
        assertEquals("Failures:\n  " + f.net + "/gone (MEMORY_BBMD) failure\n", f.at(f.net, "download failure enum").out);
        // The node queue still holds the task as an orphan, marked as failed and inactive.
        assertTrue(f.at(f.net, "download nodeq").out.startsWith("(Orphan) NODE:" + f.net + "/gone (failure,pri=0,MB,inactive)"));
        f.at(f.net, "download failure clear");
        assertEquals("Failures:\n", f.at(f.net, "download failure enum").out);
    }

    @Test
    void badFlagsAreRefusedAndFlagsAskedForAgainJoinTheFailedTask() throws Exception {
        // a normal user can't mark; the flags set a normal user may give are exact
        r(f.at(f.dev, "download mark m"), 2, "Can not execute download mark.  Command format does not exist.\n");
        // sm is not a format a normal user may give, although s and m each work alone.
        r(f.at(f.dev, "download sm"), 2, "Can not execute download sm.  Command format does not exist.\n");
        // p alone is refused with status 2, and its message is not checked.
        r(f.at(f.net, "download p"), 2, "");
        // a schedules download fails; flags asked for again are added to the failed task, which runs again
        f.at(ahu, "download s");
        waitForIdle();
        // A task is found by the path it was requested at, here ahu.
        NetworkTask task = DownloadQueueManager.getInstance().getTask(new NetworkTaskId(ahu));
        assertTrue(task.getFailureDetails().startsWith("Schedules can't be downloaded"), task.getFailureDetails());
        // ps adds the p flag to the failed task, which runs again: it still reports the schedules
        // failure, yet the device ends with 21.5, so the added part was written.
        f.at(ahu, "download ps");
        waitForIdle();
        assertTrue(DownloadQueueManager.getInstance().getTask(new NetworkTaskId(ahu)).getFailureDetails().startsWith("Schedules"));
        assertEquals(21.5f, new com.callazo.green.comm.bacnet.protocol.ASNBuffer(
                f.device.getProperty(BACnetDeviceStandIn.objid(2, 1), 85)).decodeReal(-1));
    }

    @Test
    void preservingHistoryKeepsTheValuesChangedInTheField() throws Exception {
        // Without developer rights the preserve format does not exist for the user.
        assertEquals("Can not execute download preserve.  Command format does not exist.\n", f.at(f.net, "download preserve dev").err);
        UserSession developer = new UserSession(Operator.getRootOperator(), "test", false, false, false);
        developer.setIsDeveloper(true);
        // The root operator's session, flagged as a developer, may run preserve.
        ShellFixture.Result r = ShellFixture.gshAt(f.net, "download preserve dev", developer);
        assertEquals("Running Preserve History  ...\nDone.\n", r.out, r.err);
        // Preserve history read the device's 18 back into sp, stored in the form 18.0.
        assertEquals("18.0", CoreDatabaseServer.getNodeValue(ahu + "/sp"));
        // At an equipment node it does nothing and says that it works only on BACnet devices.
        assertEquals("Running Preserve History  ...\nNo action.  This only works on BACnet devices.\n", ShellFixture.gshAt(ahu, "download preserve", developer).out);
    }

    /**
     * Always checks the status, but checks the error text only when one is given; an empty string
     * skips that check.
     */
    private static void r(ShellFixture.Result r, int status, String err) {
        assertEquals(status, r.status, r.out + r.err);
        if (!err.isEmpty())
            assertEquals(err, r.err);
    }
}
