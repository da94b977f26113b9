/*
 * Tests BACnet discovery through the server's BACnet/IP connection against a BACnetDeviceStandIn
 * router on loopback. The router, device 4100, sits on the connection's network 1. It routes to
 * network 2, where device 4200 is at MAC 5, and to network 3, which has no device. Setup builds
 * and starts the router before the connection, because the connection needs the router's port. The
 * broadcast helper registers a finder with BACnetDiscoveryManager, attaches a Recorder,
 * broadcasts, and returns what was recorded. The deep-scan and upload tests build their finder
 * directly and drive it.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BACnet discovery over the server's BACnet/IP stack against the device stand-in on loopback: a
 * router (device 4100) on the connection's network 1, in front of network 2 with device 4200 and
 * of network 3 with no device.
 */
class BACnetDeviceFinderTest {
    private static BACnetDeviceStandIn router;
    private static BACnetIPConnection connection;

    /** What a finder told its observer and reporter. */
    private static class Recorder implements DeviceFinder.Observer, DeviceFinder.ProblemReporter {
        /**
         * The lists are CopyOnWriteArrayList, so finder callbacks from other threads can append
         * while the test reads.
         */
        final List<UIDeviceData> devices = new CopyOnWriteArrayList<>();
        final List<Phase> phases = new CopyOnWriteArrayList<>();
        final List<DiscoveryProblem> problems = new CopyOnWriteArrayList<>();
        final List<DiscoveryInfo> infos = new CopyOnWriteArrayList<>();

        public void changed(UIDeviceData data) { devices.add(data); }
        public void phased(Phase oldPhase, Phase newPhase, DeviceFinder finder) { phases.add(newPhase); }
        public void report(DiscoveryProblem problem) { problems.add(problem); }
        public void reportInfo(DiscoveryInfo info) { infos.add(info); }

        /**
         * Gives the first report for the instance, or null when none came. The tests call getters
         * on the result, so a missing device fails with an exception.
         */
        UIDeviceData device(int instance) {
            return devices.stream().filter(d -> d.getDevInstance() == instance).findFirst().orElse(null);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The discovery timeout property is set before any finder or connection is made.
        CJProduct.setProperty("bacnet.discover.timeout", "1");
        router = new BACnetDeviceStandIn(4100, "Router 4100", 24, new InetSocketAddress("127.0.0.1", 0));
        router.addRoutedDevice(2, 5, new BACnetDeviceStandIn(4200, "Device 4200", 24, new InetSocketAddress("127.0.0.1", 0)));
        router.addRoutedNetwork(3);
        router.start();
        // The connection is on network 1 and binds an ephemeral loopback port (port 0). It targets
        // the router, whose port is only read after router.start().
        connection = new BACnetIPConnection("Discovery BACnet/IP", "discovery-bacnet", 1, 77, 24,
                new InetSocketAddress("127.0.0.1", 0), new InetSocketAddress("127.0.0.1", router.getPort()));
        // A single retry and a confirmed-request timeout of 1000 keep the request to the absent
        // device 4999 short before it ends as NO_COMM.
        connection.getProtocol().setClientRetries(1);
        connection.getProtocol().setConfirmedRequestTimeout(1000);
        connection.connect();
    }

    @AfterAll
    static void stop() {
        // The connection is closed before the router it talks to is stopped.
        connection.disconnect();
        router.stop();
    }

    /**
     * Network -1 selects the manager's global finder; any other value selects that network's
     * finder.
     */
    private static Recorder broadcast(int network) throws Exception {
        // A new finder for the key is added to the manager on every call.
        BACnetDiscoveryManager.addFinder(new BACnetDeviceFinder(new NetworkKey(network), connection));
        DeviceFinder finder = network == -1 ? BACnetDiscoveryManager.getGlobalDeviceFinder() : BACnetDiscoveryManager.getDeviceFinder(network);
        Recorder recorder = new Recorder();
        finder.registerObserver(recorder);
        finder.setReporter(recorder);
        // The finally block unregisters the recorder even when sendBroadcast throws.
        try {
            finder.sendBroadcast(null);
        } finally {
            finder.unregisterObserver(recorder);
        }
        return recorder;
    }

    @Test
    void globalDiscoveryFindsBothDevicesAndTheRoutersNetworks() throws Exception {
        Recorder r = broadcast(-1);
        // Exactly two devices are expected: the router itself on network 1 and 4200 behind it on
        // network 2.
        assertEquals(2, r.devices.size());
        UIDeviceData routerData = r.device(4100);
        assertEquals(1, routerData.getNet());
        assertTrue(routerData.isRouter());
        assertEquals(UIDeviceData.CoreState.NEW, routerData.getCoreState());
        assertEquals("Router 4100", routerData.getDeviceName());
        UIDeviceData behind = r.device(4200);
        assertEquals(2, behind.getNet());
        assertFalse(behind.isRouter());
        assertEquals("Device 4200", behind.getDeviceName());
        // The two networks the router announces, 2 and 3, each arrive as a NETWORK_FOUND problem;
        // the first one names network 2.
        assertEquals(2, r.problems.stream().filter(p -> p.getProblemType().equals(BACnetDeviceFinder.NETWORK_FOUND)).count());
        assertEquals(2, r.problems.get(0).getSpecifics()[0]);
        assertTrue(r.infos.isEmpty());
    }

    @Test
    void networkDiscoveryFindsOnlyItsNetworksDeviceAndAnEmptyNetworkEndsWithItsMessage() throws Exception {
        Recorder second = broadcast(2);
        assertEquals(1, second.devices.size());
        assertEquals(4200, second.devices.get(0).getDevInstance());

        // Network 3 is routed but has no device. Discovery ends with one NO_DEVICES info tagged
        // with network 3 instead of any device.
        Recorder empty = broadcast(3);
        assertTrue(empty.devices.isEmpty());
        assertEquals(1, empty.infos.size());
        assertEquals(BACnetDeviceFinder.NO_DEVICES, empty.infos.get(0).getMsg());
        assertEquals(3, empty.infos.get(0).getNetwork());
    }

    @Test
    void deepScanReadsTheDeviceInItsPhaseAndRefusesAnotherNetworksAddress() throws Exception {
        DeviceFinder finder = new BACnetDeviceFinder(new NetworkKey(2), connection);
        Recorder r = new Recorder();
        finder.registerObserver(r);
        // An address on network 1 is refused by a network-2 finder before any phase change, so the
        // recorder stays empty.
        assertThrows(InvalidDeviceAddressException.class, () -> finder.deepScan(Collections.singletonList(new DeviceAddress(1, 4100))));
        assertTrue(r.phases.isEmpty());

        finder.deepScan(Collections.singletonList(new DeviceAddress(2, 4200)));
        assertEquals(List.of(Phase.DEEP_SCAN, Phase.NORMAL), r.phases);
        assertEquals(UIDeviceData.CoreState.NEW, r.device(4200).getCoreState());

        // Device 4999 does not answer. It is still reported, as NO_COMM, and the finder is no
        // longer busy afterwards.
        finder.deepScan(Collections.singletonList(new DeviceAddress(2, 4999)));
        assertEquals(UIDeviceData.CoreState.NO_COMM, r.device(4999).getCoreState());
        assertFalse(finder.isBusy());
    }

    @Test
    void aDeviceTheDatabaseLacksCannotBeUploaded() throws Exception {
        DeviceFinder finder = new BACnetDeviceFinder(new NetworkKey(2), connection);
        Recorder r = new Recorder();
        finder.registerObserver(r);
        finder.setReporter(r);
        // The upload passes through UPLOAD back to NORMAL. It leaves 4200 as NEW and reports
        // NOT_IN_DATABASE as the first problem.
        finder.upload(Collections.singletonList(new DeviceAddress(2, 4200)), null);
        assertEquals(List.of(Phase.UPLOAD, Phase.NORMAL), r.phases);
        assertEquals(UIDeviceData.CoreState.NEW, r.device(4200).getCoreState());
        assertEquals(BACnetDeviceFinder.NOT_IN_DATABASE, r.problems.get(0).getProblemType());
    }
}
