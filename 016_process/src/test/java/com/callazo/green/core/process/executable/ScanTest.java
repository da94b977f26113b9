package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.bacnet.discovery.BACnetDiscoveryManager;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.stubs.rnetlink.RnetLinkStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanTest {
    private FieldFixture f;
    /** A connection whose broadcasts reach the device stand-in (it routes to network 1800). */
    private BACnetIPConnection connection;
    /** An RNet connection to the same device, connected before that one: discovery doesn't take it. */
    private RnetLinkStandIn link;
    private BACnetRnetConnection rnet;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("scannet", 4511);
        // Takes the fixture's connection out of the manager and closes it; the tests use the two
        // connections made below.
        ConnectionManager.removeConnection(f.connection);
        f.connection.disconnect();
        f.device.addRoutedNetwork(1800);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        link = new RnetLinkStandIn(0, 16, new InetSocketAddress(loopback, f.device.getPort()));
        link.start();
        rnet = new BACnetRnetConnection("scanrnet", "scanrnet", 1, 24, new InetSocketAddress(loopback, link.getPort()), 0);
        rnet.connect();
        ConnectionManager.addConnection(rnet);
        // The scan output later shows 4300 as the client device and 1700 as the network of device
        // 4511.
        connection = new BACnetIPConnection("scannet", "scannet", 1700, 4300, 24, new InetSocketAddress(loopback, 0),
                new InetSocketAddress(loopback, f.device.getPort()));
        connection.connect();
        ConnectionManager.addConnection(connection);
        // A timeout of 1 keeps each discovery run short.
        CJProduct.setProperty("bacnet.discover.timeout", "1");
        BACnetDiscoveryManager.cleanUpActiveFindersMap();
    }

    @AfterEach
    void stop() {
        BACnetDiscoveryManager.cleanUpActiveFindersMap();
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        ConnectionManager.removeConnection(rnet);
        rnet.disconnect();
        link.stop();
        f.device.stop();
    }

    @Test
    void findsTheRoutersAndTheDevicesOfTheNetwork() throws Exception {
        ShellFixture.Result r = f.at(f.net, "scan routers");
        assertEquals(0, r.status, r.err);
        String router = "Router to network 1800 at address 7F000001" + String.format("%04X", f.device.getPort()) + "\n";
        // The expected output contains the network and its router twice.
        assertEquals("Scan initiated with client Device 4300 Instance 4300\nSearching...\nFound network 1800\n" + router
                + "Found network 1800\n" + router, r.out);

        r = f.at(f.net, "scan conflicts");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Device 1700:4511 (dev) router EXISTING on net -1\n"), r.out);
    }

    @Test
    void usageAndAnAbsentConnection() throws Exception {
        // scan with no subcommand is a usage error, status 2.
        assertEquals(2, f.at(f.net, "scan").status);
        // Only the IP connection is removed and the RNet one stays registered, yet scan routers
        // ends with status 1 and reports that no connection is available.
        ConnectionManager.removeConnection(connection);
        ShellFixture.Result r = f.at(f.net, "scan routers");
        assertEquals(1, r.status);
        assertTrue(r.err.startsWith("BACnet IP or RNet Connection is not available. "), r.err);
    }
}
