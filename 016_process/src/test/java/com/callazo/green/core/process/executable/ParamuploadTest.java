/*
 * Checks paramupload, which reads parameter values from a field device and writes into the
 * database those that differ. Before each test a FieldFixture for network parnet with device
 * instance 4461 starts. Equipment ahu below its device then gets two parameters, sp and limit.
 * Each has a database value, a matching object on the field device and a different field value,
 * and limit is also locked. f.at runs a command from a node, and stop ends the fixture after each
 * test.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParamuploadTest {
    private FieldFixture f;
    /** The equipment, run by the device it lies in. */
    private String ahu;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("parnet", 4461);
        ahu = f.dev + "/ahu";
        CoreDatabaseServer.putNode(ahu + "/~nodetype", "207");
        CoreDatabaseServer.putNode(ahu + "/~fieldstatus", "0");
        param("sp", "20", 1, 22.5f);
        param("limit", "5", 2, 7f);
        CoreDatabaseServer.putNode(ahu + "/limit/~locked", "true");
    }

    /**
     * Links a database node to a field object: ~objectid 2:instance names the object that objid(2,
     * instance) adds to the device, and property 85 of that object gets fieldValue encoded as a
     * REAL. For sp this sets database 20 against field 22.5.
     */
    private void param(String name, String dbValue, int instance, float fieldValue) {
        CoreDatabaseServer.putNode(ahu + "/" + name, dbValue);
        CoreDatabaseServer.putNode(ahu + "/" + name + "/~objectid", "2:" + instance);
        int av = BACnetDeviceStandIn.objid(2, instance);
        f.device.addObject(av, name);
        f.device.setProperty(av, 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, fieldValue)));
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    @Test
    void uploadsTheParametersThatDifferButNotTheLockedOnes() throws Exception {
        // -details on one point only lists the difference and leaves sp at 20; the plain run from
        // ahu then writes 22.5 but keeps limit at 5 because it is locked.
        ShellFixture.Result r = f.at(ahu + "/sp", "paramupload -details");
        assertEquals("Uploading parameter differences for " + ahu + "\nsp: database 20, field 22.5\n", r.out, r.err);
        assertEquals("20", CoreDatabaseServer.getNodeValue(ahu + "/sp"));

        r = f.at(ahu, "paramupload");
        assertEquals("Uploading parameters for " + ahu + "\nParameter upload complete.\n", r.out, r.err);
        assertEquals("22.5", CoreDatabaseServer.getNodeValue(ahu + "/sp"));
        assertEquals("5", CoreDatabaseServer.getNodeValue(ahu + "/limit"));
    }

    @Test
    void aDeviceWithoutAParametersObjectIsMarkedForAMemoryDownload() throws Exception {
        // extra names object 2:9, which was never added to the device; paramupload then reports a
        // program mismatch, sets ~downloadneeded on the device and leaves sp at 20.
        CoreDatabaseServer.putNode(ahu + "/extra", "1");
        CoreDatabaseServer.putNode(ahu + "/extra/~objectid", "2:9");
        ShellFixture.Result r = f.at(ahu, "paramupload");
        assertTrue(r.out.startsWith("Control Program " + ahu + " version in device does not match"), r.out + r.err);
        assertEquals("true", CoreDatabaseServer.getNodeValue(f.dev + "/~downloadneeded"));
        assertEquals("20", CoreDatabaseServer.getNodeValue(ahu + "/sp"));
    }

    @Test
    void forcingNeedsADeveloperAndAnAbsentDeviceIsReported() throws Exception {
        // Without a developer licence, -force ends with status 1 and a message on standard output.
        ShellFixture.Result r = f.at(ahu, "paramupload -force");
        assertEquals(1, r.status);
        assertEquals("Use of the -force option requires a developer license\n", r.out);
        // Once the device is stopped, the failure goes to standard error and mentions No answer;
        // with ~fieldstatus 5 the refusal appears on standard output instead, its message
        // continuing after a comma.
        f.device.stop();
        r = f.at(ahu, "paramupload");
        assertTrue(r.err.startsWith("Cannot upload parameters for " + ahu + ". ") && r.err.contains("No answer"), r.err);
        CoreDatabaseServer.putNode(ahu + "/~fieldstatus", "5");
        assertTrue(f.at(ahu, "paramupload").out.startsWith("Cannot upload parameters for " + ahu + ", "));
    }
}
