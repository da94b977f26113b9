package com.callazo.green.comm.bacnet;

import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The module status the MS/TP and CCN test pages show, read by the test pages' own BACnet client
 * from the device stand-in on loopback: a router (device 4100) in front of MS/TP network 2 with
 * the device 4200 at MAC 5.
 */
class SimpleBacnetAppTest {
    private static BACnetDeviceStandIn router;
    private static String routerAddress;

    @BeforeAll
    static void start() throws Exception {
        router = new BACnetDeviceStandIn(4100, "Router 4100", 24, new InetSocketAddress("127.0.0.1", 0));
        router.addRoutedDevice(2, 5, new BACnetDeviceStandIn(4200, "MSTP 4200", 24, new InetSocketAddress("127.0.0.1", 0)));
        router.start();
        routerAddress = "127.0.0.1:" + router.getPort();
    }

    @AfterAll
    static void stop() {
        router.stop();
    }

    @Test
    void modstatOfTheDeviceAtAnAddressAndOfAnMstpDeviceBehindTheRouter() {
        SimpleBacnetApp app = new SimpleBacnetApp(routerAddress, 1600, 169999);
        String direct = app.executeModstat(routerAddress);
        assertTrue(direct.contains("device 8:4100"), direct);
        assertTrue(direct.contains("Router 4100"), direct);

        String mstp = app.executeMSTPModstat(2, 5);
        assertTrue(mstp.contains("device 8:4200"), mstp);
        assertTrue(mstp.contains("MSTP 4200"), mstp);
    }

    @Test
    void anMstpNetworkWithoutRouterIsTold() {
        String answer = new SimpleBacnetApp(routerAddress, 1600, 169999).executeMSTPModstat(9, 5);
        assertTrue(answer.startsWith("No router to network 9"), answer);
    }
}
