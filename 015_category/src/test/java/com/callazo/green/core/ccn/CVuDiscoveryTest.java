/*
 * Checks that a CVuDiscovery run without the CCN licence fails. It must throw a CcnException, call
 * no observer method and scan no address, while it still reports the size of its range.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.core.comm.connection.CcnIPConnection;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CCN discovery is work on CCN, a licensed feature (Feature.CcnProtocol): without the licence it
 * asks no device and tells the observer nothing.
 */
class CVuDiscoveryTest {
    @Test
    void discoveryIsRefusedWithoutTheCcnLicence() {
        List<String> told = new ArrayList<>();
        // Implements the observer with a dynamic proxy. The proxy records the name of every method
        // called and returns false, -1 or null according to the return type, so any call at all
        // shows up in told.
        DiscoveryObserver observer = (DiscoveryObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DiscoveryObserver.class}, (proxy, method, args) -> {
                    told.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? -1 : null;
                });
        // The one range given here yields a total of ten addresses to scan, which the next
        // assertion checks.
        CVuDiscovery discovery = new CVuDiscovery(Collections.singletonList(new AddressRange(0, 0, 1, 10)),
                new CcnIPConnection("CCN/IP", "ccn_ip", new InetSocketAddress("127.0.0.1", 1), 239), null, null, false);
        assertEquals(10, discovery.getTotalToScan());
        // The refusal must come before any work: the message names the missing licence, the
        // observer was told nothing, and the scanned count stays at zero.
        CcnException refused = assertThrows(CcnException.class, () -> discovery.discover(observer));
        assertTrue(refused.getMessage().contains("not licensed"), refused.getMessage());
        assertTrue(told.isEmpty(), told.toString());
        assertEquals(0, discovery.getTotalScanned());
    }
}
