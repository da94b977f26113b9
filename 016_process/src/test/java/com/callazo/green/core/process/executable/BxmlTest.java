/*
 * Runs gsh bxml scripts that send BACnet requests described in XML files to the fixture's device
 * at 4100. The scripts answer each send confirmation through standard input. Setup gives the
 * device an analog value AV 1 at 20 and copies the XML files into the runtime resources directory.
 * The tests check the sent packet, the decoded answers, the device's object details and the
 * built-in test decodings. They also cover a missing connection, an unknown request, a declined
 * send and a stopped device.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BxmlTest {
    private FieldFixture f;

    /** Device 4100 (the devid of the shipped requests) with AV 1 at 20; the XML descriptions in the base's resources. */
    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("bxmlnet", 4100);
        int av = BACnetDeviceStandIn.objid(2, 1);
        f.device.addObject(av, "sp");
        f.device.setProperty(av, 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 20f)));
        // Copied from the project's source resources, replacing older copies, so each run uses the
        // current request descriptions.
        File xml = new File(CJProductDirectories.getResourcesDir(), "xmlfiles");
        Files.createDirectories(xml.toPath());
        try (Stream<Path> files = Files.list(Paths.get("src/main/disk-resources/resources/xmlfiles"))) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, new File(xml, p.getFileName().toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    /**
     * Runs a line at the device node under the fixture's user, with input as standard input; each
     * y answers one send confirmation.
     */
    private ShellFixture.Result bxml(String line, String input) throws Exception {
        return ShellFixture.gshAt(f.dev, line, input, f.user);
    }

    @Test
    void sendsTheRequestsDescribedInXmlAndDecodesTheAnswers() throws Exception {
        // Requests run in the order 1, 3, 2. Request 1 reads the device name and request 3 is
        // answered with a SimpleAck. Request 2 then reads AV 1 as 72.5 instead of its start value
        // 20, so request 3 is the write and request 2 sees its result.
        ShellFixture.Result r = bxml("bxml here; bxml request 1; bxml request 3; bxml request 2", "y\ny\ny\n");
        assertTrue(r.out.contains("Send=readProperty-request\n Packet to send: \n0000: 0c 0c 02 00 10 04 19 4d"), r.out);
        assertTrue(r.out.contains("Response=readProperty-ack\r\n{\r\n(device,4100), object-name, \"Device 4100\"\n\r\n}"), r.out);
        assertTrue(r.out.contains("Response=SimpleAck-PDU received."), r.out);
        assertTrue(r.out.contains("Response=readProperty-ack\r\n{\r\n(analog-value,1), present-value, 72.5\n\r\n}"), r.out);

        // A new script needs bxml here again. objectdetails 2:1 lists the properties of AV 1,
        // including the 72.5 just written.
        r = bxml("bxml here; bxml device 8:4100; bxml objectdetails 2:1", "");
        assertTrue(r.out.contains("  {\n    object-identifier: (analog-value,1)\n    object-name: \"sp\"\n    object-type: analog-value\n"
                + "    present-value: 72.5\n    status-flags: not supported\n"), r.out);
    }

    @Test
    void decodesTheTestEncodings() throws Exception {
        // The whole output is compared exactly, so any change in formatting fails this test,
        // including the mix of \r\n and \n line ends.
        ShellFixture.Result r = bxml("bxml here; bxml testdecode", "");
        assertEquals("Property: object-name\n  \"Device 4100\"\nProperty: object-identifier\n  (device,4100)\n"
                + "Property: status-flags\n  (F, T, F, F)\nreadProperty-ack\r\n{\r\n(device,4100), object-name, \"Device 4100\"\n\r\n}\n"
                + "PTP type Data 0\n PDUType=0 Invoke ID=7 Service Choice=readProperty\n", r.out, r.err);
    }

    @Test
    void anUnknownRequestAnUnsentOneAndAnAbsentDevice() throws Exception {
        // Without bxml here there is no connection, and the request is never sent.
        ShellFixture.Result r = bxml("bxml request 1", "");
        assertEquals("No connection defined. Do \"bxml here\".\n", r.out);
        r = bxml("bxml here; bxml request 9", "");
        assertTrue(r.err.contains("request 9 was not found in XML."), r.err);
        // Answering n declines the send, so no Response line appears and AV 1 still reads 20.0.
        r = bxml("bxml here; bxml request 3; bxml device 8:4100; bxml objectdetails 2:1", "n\n");
        assertFalse(r.out.contains("Response="), r.out);
        assertTrue(r.out.contains("present-value: 20.0"), r.out);
        // With the device stopped, a confirmed request gets no reply.
        f.device.stop();
        r = bxml("bxml here; bxml request 1", "y\n");
        assertTrue(r.out.contains("No answer"), r.out);
    }
}
