package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import com.callazo.stubs.rnetlink.RnetLinkStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * rnet over an RNet connection to the RNet link stand-in, whose module (RNet MAC 16) is the BACnet
 * device stand-in 4491.
 */
class RnetTest {
    private static final String NET = "/trees/network/rnetnet";
    private static final String DEV = NET + "/dev";

    private BACnetDeviceStandIn device;
    private RnetLinkStandIn link;
    private BACnetRnetConnection connection;
    /**
     * Every command in these tests runs under this root operator session.
     */
    private final UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);

    @BeforeEach
    void start() throws Exception {
        ShellFixture.start();
        // Writes the node type table into the resources directory so that type 204, used by the
        // device node below, is known.
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        Files.write(table.toPath(), ("category.network_child=0x20\ncategory.bacnet=0x100\ncategory.device=0x1000\n"
                + "type.204=bacnet_device,device,bacnet,network_child\n").getBytes(StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free loopback port, which getPort reads back.
        device = new BACnetDeviceStandIn(4491, "Device 4491", 24, new InetSocketAddress(loopback, 0));
        // The index the third step of the first test reads back.
        device.getFieldServices().addFile(94, "index", "model-name = rnet-1\n".getBytes(StandardCharsets.ISO_8859_1));
        device.start();
        // The link forwards to the device's port. 16 is the module's RNet MAC, the same value as
        // the device's ~macaddress node.
        link = new RnetLinkStandIn(0, 16, new InetSocketAddress(loopback, device.getPort()));
        link.start();
        connection = new BACnetRnetConnection("rnet test", "rnet-test", 1, 24, new InetSocketAddress(loopback, link.getPort()), 0);
        // Bounds how long a confirmed request waits, so the case where no module answers doesn't
        // stall the test.
        connection.getProtocol().setConfirmedRequestTimeout(1000);
        connection.connect();
        ConnectionManager.addConnection(connection);
        // Removes nodes left under the network by an earlier run before rebuilding them.
        CoreDatabaseServer.removeNode(NET);
        // The network node names the connection by its id rnet-test, the second constructor
        // argument.
        CoreDatabaseServer.putNode(NET + "/~connection", "rnet-test");
        CoreDatabaseServer.putNode(NET + "/~networknumber", "5");
        CoreDatabaseServer.putNode(DEV + "/~nodetype", "204");
        CoreDatabaseServer.putNode(DEV + "/~deviceid", "8:4491");
        CoreDatabaseServer.putNode(DEV + "/~macaddress", "16");
    }

    @AfterEach
    void stop() {
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        link.stop();
        device.stop();
        CoreDatabaseServer.removeNode(NET);
    }

    private ShellFixture.Result at(String path, String line) throws Exception {
        return ShellFixture.gshAt(path, line, user);
    }

    @Test
    void setsTheNetworkAndSeesTheDeviceOverIt() throws Exception {
        ShellFixture.Result r = at(DEV, "rnet here");
        // Network 5 comes from ~networknumber, and MAC 16 is shown in hex as 10, giving 5:10.
        assertEquals("Rnet address is set to network:mac 5:10 Device=8:4491\nCurrent module address: 5:10 device=8:4491\n", r.out, r.err);
        assertEquals("host=5:10 device=8:4491\n", at(NET, "rnet idcheck").out);
        // a confirmed request goes over the link too
        ShellFixture.Result idx = at(DEV, "index");
        // The output may start with a modification-date line, whose value isn't fixed, so it is
        // removed before the comparison.
        assertEquals("model-name = rnet-1\n", idx.out.replaceFirst("(?s)^modification-date = [^\n]*\n", ""), idx.err);
    }

    @Test
    void forceReachesAModuleWhoseAddressDiffers() throws Exception {
        // MAC 20 is 14 in hex, and no module answers at 5:14. With force, the command still
        // reports the module at 5:10.
        CoreDatabaseServer.putNode(DEV + "/~macaddress", "20");
        ShellFixture.Result r = at(DEV, "rnet here");
        assertTrue(r.out.endsWith("Cannot determine current module settings: No module answers on the RNet link at 5:14\n"), r.out + r.err);
        assertEquals("Current module address: 5:10 device=8:4491", at(DEV, "rnet here force").out.split("\n")[1]);
    }

    @Test
    void framesPushedIntoTheLinkReachTheStackAndBadCommandsAreRefused() throws Exception {
        at(DEV, "rnet here");
        // an I-Am of device 77 from MAC 0x21, as the link would deliver it
        at(NET, "rnet squirt 55ffb5002100107301001000c40200004d2201e09103211871bf");
        // The binding is looked up under (8 << 22) | 77, which is 33554432 + 77 = 33554509.
        assertNotNull(connection.getProtocol().getDevice().getAddressBindingTable().getAddressBinding((8 << 22) | 77, 0));

        // reset is not an rnet command, so the command gives status 2 and lists the commands it
        // accepts.
        ShellFixture.Result r = at(NET, "rnet reset");
        assertEquals(2, r.status);
        assertEquals("Available commands are 'here' and 'clear'\n", r.err);
        // After clear, idcheck on the same network fails because no RNet network is set.
        assertEquals("Rnet network was cleared.\n", at(NET, "rnet clear").out);
        r = at(NET, "rnet idcheck");
        assertEquals(2, r.status);
        assertEquals("Could not process rnet command. No RNet network is set (rnet here)\n", r.err);
        // At /trees/network, which has no network settings, idcheck fails with the same message
        // prefix.
        r = at("/trees/network", "rnet idcheck");
        assertEquals(2, r.status);
        assertTrue(r.err.startsWith("Could not process rnet command. "), r.err);
    }
}
