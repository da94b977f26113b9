/*
 * Runs gsh bacnet scripts against the BACnet device that FieldFixture exposes, then checks both
 * the shell output and what the device now stores. Setup gives the device an analog value AV:1 at
 * 21.5 and a binary value BV:1 at 0. Each test drives one command line through ShellFixture,
 * either as a developer session or through the fixture's f.at. Teardown stops the fixture. Stored
 * values are compared as encoded bytes built with the same encoder, so a change of type fails the
 * test as surely as a change of value.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BacnetTest {
    /**
     * Object ids built from a type number and an instance. The scripts address the same objects as
     * AV:1 and BV:1, and property 85 is the one they write and read as present-value.
     */
    private static final int AV1 = BACnetDeviceStandIn.objid(2, 1);
    private static final int BV1 = BACnetDeviceStandIn.objid(5, 1);
    private FieldFixture f;
    private UserSession developer;

    @BeforeEach
    void start() throws Exception {
        // A fresh fixture for each test, so values written in one test never carry into the next.
        f = new FieldFixture("bacnetnet", 4601);
        f.device.addObject(AV1, "Zone temp");
        // The start state that later assertions compare against: AV:1 holds the real 21.5 and BV:1
        // holds enumerated 0.
        f.device.setProperty(AV1, 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 21.5f)));
        f.device.addObject(BV1, "Fan");
        f.device.setProperty(BV1, 85, BACnetDeviceStandIn.encoded(b -> b.encodeEnumerated(-1, 0)));
        // A root-operator session switched into developer mode. asDeveloper runs scripts under it,
        // while f.at runs them with the fixture's own session.
        developer = new UserSession(Operator.getRootOperator(), "test", false, false, false);
        developer.setIsDeveloper(true);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    private ShellFixture.Result asDeveloper(String path, String line) throws Exception {
        return ShellFixture.gshAt(path, line, developer);
    }

    @Test
    void writesAndReadsPropertiesOfTwoObjects() throws Exception {
        // The second readprop spells the property present_value with an underscore, so both
        // spellings must resolve to the same property.
        ShellFixture.Result r = asDeveloper(f.dev, "bacnet device 4601; bacnet object AV:1; bacnet writeprop present-value 42.5 4;"
                + " bacnet readprop present-value; bacnet object BV:1; bacnet writeprop present-value 1 9; bacnet readprop present_value");
        assertEquals(0, r.status, r.err);
        assertArrayEquals(BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 42.5f)), f.device.getProperty(AV1, 85));
        assertArrayEquals(BACnetDeviceStandIn.encoded(b -> b.encodeEnumerated(-1, 1)), f.device.getProperty(BV1, 85));
        // The output must hold the read-back 42.5 and end with 1, which is the BV:1 read that
        // closes the script.
        assertTrue(r.out.contains("42.5") && r.out.trim().endsWith("1"), r.out + r.err);
    }

    @Test
    void readsAFileAsTextAndAPartOfItAsBytes() throws Exception {
        // The text is 18 bytes. readfile text prints the whole file on stderr, and readfile bin 6
        // 5 asks for five bytes from offset 6, which is the word field, shown as a hex row
        // prefixed 0006: and as text.
        f.device.getFieldServices().addFile(3, "notes", "hello field device".getBytes(StandardCharsets.ISO_8859_1));
        ShellFixture.Result r = f.at(f.dev, "bacnet device 4601; bacnet file 3; bacnet readfile text; bacnet readfile bin 6 5");
        assertEquals(0, r.status, r.err);
        assertTrue(r.err.contains("hello field device"), r.err);
        assertTrue(r.out.contains("0006: 66 69 65 6C 64") && r.out.contains("field"), r.out);
    }

    @Test
    void readsTheRangeOfATrendLog() throws Exception {
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        // Appended rather than overwritten, so node types already in the table stay. Type 400 is
        // what marks the ~object node below as a bacnet_object.
        Files.write(table.toPath(), "category.object=0x4000\ntype.400=bacnet_object,object\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        table.setLastModified(table.lastModified() + 2000);
        f.device.getTrendLogs().addTrendLog(1, "Zone temp log", 10);
        // Time cut to whole seconds, so the three records sit exactly one second apart: now-2000,
        // now-1000 and now.
        long now = System.currentTimeMillis() / 1000 * 1000;
        f.device.getTrendLogs().addRecord(1, now - 2000, 20.5f);
        f.device.getTrendLogs().addRecord(1, now - 1000, 21.25f);
        f.device.getTrendLogs().addRecord(1, now, 22f);
        String log = f.dev + "/templog";
        // The trend command finds its device and object in these nodes below the log path, which
        // is why its header reads device=8:4601 object=TL:1.
        CoreDatabaseServer.putNode(log + "/~device/driver/device/object_identifier", "8:4601");
        CoreDatabaseServer.putNode(log + "/~object/~nodetype", "400");
        CoreDatabaseServer.putNode(log + "/~object/object_identifier", "TL:1");

        // Reading from position 2 with a count of 10 when only three records exist returns records
        // 2 and 3. That gives an item count of 2 with values 21.25 and 22.0, and never the first
        // record's 20.5.
        ShellFixture.Result r = asDeveloper(log, "bacnet trends byposition 2 10");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("device=8:4601 object=TL:1") && r.out.contains("Item Count: 2"), r.out + r.err);
        assertTrue(r.out.contains("value=21.25") && r.out.contains("value=22.0") && !r.out.contains("value=20.5"), r.out);
    }

    @Test
    void createsAndDeletesObjectsButNotTheDeviceItself() throws Exception {
        // AV:-1 leaves the instance number to the device. Because AV:1 still exists when the
        // object is created, the assertion expects the new object to be instance 2.
        ShellFixture.Result r = f.at(f.dev, "bacnet bind establish; bacnet createobj 4601 AV:-1 Setpoint; bacnet deleteobj 4601 AV:1;"
                + " bacnet deleteobj 4601 DEV:4601");
        assertTrue(f.device.hasObject(BACnetDeviceStandIn.objid(2, 2)) && !f.device.hasObject(AV1), r.out + r.err);
        assertArrayEquals(BACnetDeviceStandIn.encoded(b -> b.encodeCharacterString(-1, "Setpoint", (byte) 0)),
                f.device.getProperty(BACnetDeviceStandIn.objid(2, 2), BACnetDeviceStandIn.PROP_OBJECT_NAME));
        // Deleting the device object itself must fail with an error, and the device must stay.
        assertTrue(f.device.hasObject(f.device.getDeviceId()) && r.err.contains("Error during DeleteObj"), r.err);
    }

    @Test
    void aValueThatIsNoNumberOfItsTypeIsNotWritten() throws Exception {
        // warm cannot be encoded as a real, so the write is rejected with a message for the user
        // rather than an exception name. AV:1 keeps its start value of 21.5.
        ShellFixture.Result r = asDeveloper(f.dev, "bacnet device 4601; bacnet object AV:1; bacnet writeprop present-value warm 4");
        assertTrue(r.err.contains("Could not encode the value you entered"), r.err);
        assertFalse(r.err.contains("CJException"), r.err);
        assertArrayEquals(BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 21.5f)), f.device.getProperty(AV1, 85));
    }

    @Test
    void anAbsentDeviceFailsTheReadAndIsListedDead() throws Exception {
        // No device 4699 answers, so the read fails and the device lands on the dead list. undead
        // empties the list, so the second enumdead reports no items. The script runs on past the
        // failed read, which is why the status is still 0.
        ShellFixture.Result r = f.at(f.dev, "bacnet device 4699; bacnet object AV:1; bacnet readprop present-value; bacnet enumdead;"
                + " bacnet undead; bacnet enumdead");
        assertEquals(0, r.status, r.err);
        assertTrue(r.err.contains("BACnet service error") && r.err.contains("Device 8:4699 could not be found"), r.err);
        assertTrue(r.out.contains("8:4699\n") && r.out.trim().endsWith("No Items in Dead List"), r.out);
    }

    @Test
    void anUnknownSubcommandIsNotUnderstood() throws Exception {
        // readpropp is a misspelt subcommand and must get the generic BACnet What? reply.
        ShellFixture.Result r = f.at(f.dev, "bacnet readpropp present-value");
        assertTrue(r.out.contains("BACnet What?"), r.out + r.err);
    }
}
