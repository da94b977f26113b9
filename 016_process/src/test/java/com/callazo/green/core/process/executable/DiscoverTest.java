/*
 * Runs the discover shell command through a BACnet/IP connection of its own, which sends to the
 * port of a loopback device holding an analog value, a binary input and a second device routed
 * behind it on network 2. Setup takes the shared field setup and drops its connection, then adds
 * the objects, connects and registers the new connection, removes the node-type table and installs
 * the shipped autodiscovery driver. The tests then read the nodes discover writes below SITE,
 * including the protocol details read from each device, and the errors for an unknown device
 * number, a malformed number and an export.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * discover with the shipped node types and driver, the device stand-in (an AV and a BI besides its
 * device object) reached by the connection's broadcasts.
 */
class DiscoverTest {
    /**
     * Root that discover writes below, one networkN node per network and one deviceN node per
     * device, as the tests read network0/device4621 and network2/device4622.
     */
    private static final String SITE = "/trees/network/discovered";
    private FieldFixture f;
    private BACnetIPConnection connection;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("discnet", 4621);
        // The fixture's connection is unregistered and closed so that only the connection made
        // below is registered under this name.
        ConnectionManager.removeConnection(f.connection);
        f.connection.disconnect();
        f.device.addObject(BACnetDeviceStandIn.objid(2, 1), "Zone Temp");
        f.device.addObject(BACnetDeviceStandIn.objid(3, 7), "Fan Status");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // a device on network 2 behind the device, which routes to it
        f.device.addRoutedDevice(2, 5, new BACnetDeviceStandIn(4622, "Device 4622", 24, new InetSocketAddress(loopback, 0)));
        // Unlike the fixture's connection, which targets a port nothing listens on, this one
        // targets the device's own port, so the device hears what the connection sends.
        connection = new BACnetIPConnection("discnet", "discnet", 1700, 4300, 24, new InetSocketAddress(loopback, 0),
                new InetSocketAddress(loopback, f.device.getPort()));
        // A short confirmed-request timeout keeps requests that get no answer from stretching the
        // test.
        connection.getProtocol().setConfirmedRequestTimeout(400);
        connection.connect();
        ConnectionManager.addConnection(connection);
        // Shortens how long discover waits for answers, which bounds each test's run time.
        CJProduct.setProperty("bacnet.discover.timeout", "1");
        // the core's own node types
        Files.deleteIfExists(new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME).toPath());
        // The driver is copied in from the module's resources, and REPLACE_EXISTING lets the setup
        // of each test run over the copy the previous test left.
        File drivers = CJFileType.driver.getHelper().getDirectory();
        drivers.mkdirs();
        Files.copy(Paths.get("resources/drivers/drv_autodiscovered_1-00.driver"), new File(drivers, "drv_autodiscovered_1-00.driver").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterEach
    void stop() {
        // Undoes setup in reverse and removes the discovered tree, so the next test starts with
        // nothing below SITE.
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        f.device.stop();
        CoreDatabaseServer.removeNode(SITE);
    }

    @Test
    void discoversTheDeviceAndItsObjectsIntoTheDatabase() throws Exception {
        ShellFixture.Result r = f.at("/trees/network", "discover objects");
        assertEquals(0, r.status, r.out + r.err);
        // The device is announced first, then each object by its name on its own line, Zone Temp
        // before Fan Status.
        assertTrue(r.out.contains("Found Device 4621\n") && r.out.contains("Found Zone Temp\nFound Fan Status\n"), r.out + r.err);
        String device = SITE + "/network0/device4621";
        // the objects, seen with a node listing of the command line
        String listing = f.at(SITE, "showvalue -v").out;
        // Object nodes are named by type and instance below the device's driver node, so objid(2,
        // 1) lands in av1 and objid(3, 7) in bi7.
        assertTrue(listing.contains(device + "/driver/av1/object_identifier") && listing.contains("=" + BACnetDeviceStandIn.objid(2, 1) + "\n"), listing);
        assertTrue(listing.contains(device + "/driver/bi7/object_identifier") && listing.contains("=" + BACnetDeviceStandIn.objid(3, 7) + "\n"), listing);
        // The name the device gives an object becomes that node's display name.
        assertEquals("Fan Status", CoreDatabaseServer.getNodeValue(device + "/driver/bi7/~displayname"));
        // what the device's protocol supports, read from it through a field session
        assertEquals("true", CoreDatabaseServer.getNodeValue(device + "/bacnet_protocol/protocol_services_supported/read_property_multiple"));
        assertEquals("false", CoreDatabaseServer.getNodeValue(device + "/bacnet_protocol/protocol_services_supported/vt_open"));
        assertEquals("1476", CoreDatabaseServer.getNodeValue(device + "/bacnet_protocol/Max_APDU_Length_Accepted"));
        // The definition is a path below /defs/drivers/, and the rest must name the copied driver
        // file without its extension.
        assertEquals("drv_autodiscovered_1-00", CoreDatabaseServer.getNodeValue(device + "/driver/~definition")
                .substring("/defs/drivers/".length()));
        // the routed device's, read through the router
        assertEquals("1476", CoreDatabaseServer.getNodeValue(SITE + "/network2/device4622/bacnet_protocol/Max_APDU_Length_Accepted"));
    }

    @Test
    void anAbsentDeviceOrABadNumberIsReported() throws Exception {
        ShellFixture.Result r = f.at("/trees/network", "discover objects 4999");
        // Both an unknown device and a malformed number end with status 2 and only a message on
        // the error stream.
        assertEquals(2, r.status);
        assertEquals("Error - unable to bind to the device 4999\n", r.err);
        r = f.at("/trees/network", "discover objects 46x");
        assertEquals(2, r.status);
        assertEquals("discover: the number \"46x\" given for the device number is not a valid number format\n", r.err);
        // With nothing discovered in this test, export also fails with status 2 and prints no
        // success line.
        r = f.at("/trees/network", "discover export");
        assertEquals(2, r.status);
        assertFalse(r.out.contains("Discover devices exported"), r.out);
    }
}
