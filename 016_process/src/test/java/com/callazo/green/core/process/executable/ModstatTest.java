package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModstatTest {
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("modstatnet", 4511);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    /** A BACnet device (device and BACnet bits, no CCN bit) is asked over its network's connection, not its parent's CCN group. */
    @Test
    void readsTheModuleStatusOfTheDeviceHere() throws Exception {
        ShellFixture.Result r = f.at(f.dev, "modstat");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.startsWith("Module Status for " + f.dev) && r.out.contains("(device 8:4511 at ")
                && r.out.contains("Name: Device 4511"), r.out);
    }

    /** Above the devices, the mac form asks the device at that address over the node's connection. */
    @Test
    void theMacFormWorksFromANodeWithNoDeviceAboveIt() throws Exception {
        ShellFixture.Result r = f.at(f.net, "modstat mac:0,b:127.0.0.1:" + f.device.getPort());
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.startsWith("Module Status for mac:0,b:127.0.0.1:") && r.out.contains("(device 8:4511 at "), r.out);
    }

    @Test
    void aSilentDeviceAndAnUnknownDeviceIdEndWith2() throws Exception {
        ShellFixture.Result r = f.at(f.net + "/gone", "modstat");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Failed to get Module Status for " + f.net + "/gone"), r.err);
        r = f.at(f.dev, "modstat 8:999");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("Device ID entered: 8:999 could not be found in database"), r.err);
    }
}
