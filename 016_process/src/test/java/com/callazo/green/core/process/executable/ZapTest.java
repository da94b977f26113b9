/*
 * Tests the zap command on a fixture device, checking what it records: device reinitializations,
 * firmware download flags and errors. A device that is neither mpx nor downloadable is left alone.
 * A downloadable device is warm-started when its stored password matches. With -main, a
 * downloadable device gets a forced memory download instead of a restart. An mpx device is
 * cold-started and refuses -boot. Nodes that do not exist and devices that do not answer fail with
 * status 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZapTest {
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("zapnet", 4411);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    @Test
    void aDeviceThatIsNeitherMpxNorDownloadableIsLeftAlone() throws Exception {
        // The run reports done even though nothing was sent to the device.
        assertEquals("Done with zap on " + f.dev + "\n", f.at(f.dev, "zap -main").out);
        assertTrue(f.device.getFieldServices().getReinitializations().isEmpty());
    }

    @Test
    void warmStartsTheDeviceWithItsPassword() throws Exception {
        // The device accepts "pw1", and the node's ~warmstartpassword holds the same value.
        f.device.getFieldServices().setPassword("pw1");
        CoreDatabaseServer.putNode(f.dev + "/~downloadable", "true");
        CoreDatabaseServer.putNode(f.dev + "/~warmstartpassword", "pw1");
        ShellFixture.Result r = f.at(f.dev, "zap");
        assertEquals("Done with zap on " + f.dev + "\n", r.out, r.err);
        // One reinitialization, recorded as 1, against 0 in the mpx test.
        assertEquals(Collections.singletonList(1), f.device.getFieldServices().getReinitializations());

        CoreDatabaseServer.putNode(f.dev + "/~warmstartpassword", "wrong");
        r = f.at(f.dev, "zap");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("problem resetting " + f.dev), r.err);
        // A wrong password adds no reinitialization, so the count stays at 1.
        assertEquals(1, f.device.getFieldServices().getReinitializations().size());
    }

    @Test
    void mainOfADownloadableDeviceForcesAFirmwareDownloadInsteadOfARestart() throws Exception {
        CoreDatabaseServer.putNode(f.dev + "/~downloadable", "true");
        // Run from the network node, the relative name "dev" is expected to resolve to f.dev.
        assertEquals(0, f.at(f.net, "zap -main dev").status);
        // These three nodes request a memory download; no reinitialization is sent.
        assertEquals("-1", CoreDatabaseServer.getNodeValue(f.dev + "/~memorydownloadtimestamp"));
        assertEquals("MEMORY", CoreDatabaseServer.getNodeValue(f.dev + "/~downloadtasks"));
        assertEquals("true", CoreDatabaseServer.getNodeValue(f.dev + "/~downloadneeded"));
        assertTrue(f.device.getFieldServices().getReinitializations().isEmpty());
    }

    @Test
    void theFlagsAreTakenInTheOrderTheUsageShows() throws Exception {
        CoreDatabaseServer.putNode(f.dev + "/~downloadable", "true");
        // With -boot ahead of -main, the result is still the forced memory download.
        ShellFixture.Result r = f.at(f.net, "zap -boot -main dev");
        assertEquals(0, r.status, r.err);
        assertEquals("-1", CoreDatabaseServer.getNodeValue(f.dev + "/~memorydownloadtimestamp"));
    }

    @Test
    void anMpxDeviceIsColdStartedAndCannotBeResetToBoot() throws Exception {
        CoreDatabaseServer.putNode(f.dev + "/~accesstype", "mpx");
        // -boot fails with status 2, yet one reinitialization, recorded as 0, still reaches the
        // device.
        ShellFixture.Result r = f.at(f.dev, "zap -boot");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("Reset to boot of " + f.dev + " is not available"), r.err);
        assertEquals(Arrays.asList(0), f.device.getFieldServices().getReinitializations());
    }

    @Test
    void badNodesAndAbsentDevicesAreReported() throws Exception {
        ShellFixture.Result r = f.at(f.net, "zap nosuch");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("No node for \"nosuch\""), r.err);
        // A downloadable node with no device behind it, so the reset gets "No answer".
        CoreDatabaseServer.putNode(f.net + "/gone/~downloadable", "true");
        r = f.at(f.net + "/gone", "zap");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("problem resetting " + f.net + "/gone") && r.err.contains("No answer"), r.err);
    }
}
