/*
 * Builds the field that the executable tests share. It starts the shell, writes a node-type table,
 * starts a loopback BACnet device with the given instance, makes and registers a BACnet/IP
 * connection and writes the network's nodes. at runs a shell line at a path under one root
 * session. stop unregisters and closes the connection and then stops the device, but it leaves the
 * database nodes in place.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A BACnet/IP field device stand-in on loopback, the server's BACnet connection to it and, below a
 * network node of the test's own name, the device's node "dev" (BACnet device type 204, its device
 * id and its MAC address) and a device node "gone" whose MAC address answers nothing.
 */
final class FieldFixture {
    final String net;
    final String dev;
    final int instance;
    final BACnetDeviceStandIn device;
    final BACnetIPConnection connection;
    /**
     * One root session, reused by every call to at made on this fixture.
     */
    final UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);

    FieldFixture(String name, int instance) throws Exception {
        ShellFixture.start();
        // The table is written over any that exists, so types 204 and 207 mean here what these
        // tests expect, whatever an earlier test left.
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        // Each category has a hex value, and each type line gives the type's name followed by the
        // categories it belongs to.
        Files.write(table.toPath(), ("category.network_child=0x20\ncategory.bacnet=0x100\ncategory.device=0x1000\n"
                + "category.equipment=0x2000\ncategory.instance=0x200000\ncategory.driver=0x100000\ncategory.definition=0x400000\n"
                + "type.204=bacnet_device,device,bacnet,network_child\n"
                + "type.233=bacnet_router,device,bacnet,network_child\n"
                + "type.207=bacnet_equipment,equipment,instance\ntype.210=driver,driver\ntype.300=definition,definition,equipment\n")
                .getBytes(StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        this.instance = instance;
        // Port 0 lets the device bind any free port, which getPort reads back for the MAC address
        // node.
        device = new BACnetDeviceStandIn(instance, "Device " + instance, 24, new InetSocketAddress(loopback, 0));
        device.start();
        // The connection targets a port nothing listens on, so the tests reach the device only
        // through the MAC address written on its node.
        connection = new BACnetIPConnection(name, name, 1700, 4300, 24, new InetSocketAddress(loopback, 0),
                new InetSocketAddress(loopback, unusedPort()));
        // A short timeout and a single retry make requests to gone fail quickly.
        connection.getProtocol().setConfirmedRequestTimeout(400);
        connection.getProtocol().setClientRetries(1);
        connection.connect();
        ConnectionManager.addConnection(connection);
        net = "/trees/network/" + name;
        dev = net + "/dev";
        // Removes whatever an earlier fixture of the same name left below the network before
        // writing the nodes again.
        CoreDatabaseServer.removeNode(net);
        CoreDatabaseServer.putNode(net + "/~connection", name);
        CoreDatabaseServer.putNode(net + "/~networknumber", "1700");
        CoreDatabaseServer.putNode(dev + "/~nodetype", "204");
        CoreDatabaseServer.putNode(dev + "/~deviceid", "8:" + instance);
        CoreDatabaseServer.putNode(dev + "/~macaddress", "127.0.0.1:" + device.getPort());
        CoreDatabaseServer.putNode(net + "/gone/~nodetype", "204");
        // gone takes the next instance number, so its id never equals dev's.
        CoreDatabaseServer.putNode(net + "/gone/~deviceid", "8:" + (instance + 1));
        CoreDatabaseServer.putNode(net + "/gone/~macaddress", "127.0.0.1:" + unusedPort());
    }

    /** A UDP port on loopback that nothing listens on (it was free a moment ago). */
    private static int unusedPort() throws java.io.IOException {
        // The socket is closed on return, so the port is free but could be taken by another socket
        // before the caller uses it.
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    ShellFixture.Result at(String path, String line) throws Exception {
        // Runs the line with path as the working location, in this fixture's root session.
        return ShellFixture.gshAt(path, line, user);
    }

    void stop() {
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        device.stop();
    }
}
