/*
 * Registers a BACnetIPConnection that is never connected and checks the settings its access
 * exposes: a lookup timeout derived from the protocol's retries and request timeout, the string
 * encoding, and changes to both. It also checks that a DiscoveryContext has its own auto-fail
 * timeout and that a lookup by key must match the key's case. The connection is removed in finally
 * so the shared ConnectionManager doesn't keep it for other tests.
 */
package com.callazo.green.addonsupport.bacnet.config;

import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.ConnectionLookupException;
import com.callazo.green.addonsupport.bacnet.discovery.impl.DiscoveryContext;
import com.callazo.green.addonsupport.bacnet.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.BACnetImpl;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.serviceframework.Service;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings of a BACnet access reached through the system's connections.
 */
class BACnetConfigurationTest {

    @Test
    void settingsComeFromTheConnectionAndCanBeChanged() throws Exception {
        BACnetIPConnection conn = new BACnetIPConnection("Config test", "config-test", 0, 1, 24,
                new InetSocketAddress("127.0.0.1", 0), new InetSocketAddress("127.0.0.1", 47808));
        conn.getProtocol().setClientRetries(2);
        conn.getProtocol().setConfirmedRequestTimeout(1500);
        // Only registered, not connected; reading and changing the settings needs no connection.
        ConnectionManager.addConnection(conn);
        try {
            BACnetAccess access = new BACnetImpl().lookup("config-test").getAccess();
            BACnetConfiguration config = access.getConfiguration();
            // the default lookup timeout is every try of a confirmed request: 2 x 1.5 s
            assertEquals(3000, config.getLookupDeviceTimeout(TimeUnit.MILLISECONDS));
            // The same three seconds, read in a coarser unit.
            assertEquals(3, config.getLookupDeviceTimeout(TimeUnit.SECONDS));
            assertEquals(BACnetStringEncoding.ANSI_X34, config.getStringEncoding());

            config.setLookupDeviceTimeout(2, TimeUnit.MINUTES);
            config.setStringEncoding(BACnetStringEncoding.ISO10646_UCS2);
            // Two minutes read back as 120000 ms, and the encoding as the one just set.
            assertEquals(120000, config.getLookupDeviceTimeout(TimeUnit.MILLISECONDS));
            assertEquals(BACnetStringEncoding.ISO10646_UCS2, config.getStringEncoding());

            // discovery gives up after its own six seconds
            DiscoveryContext discovery = new DiscoveryContext(new Context(new BACnetEnvironment() {
                public Service getClientService() {
                    return conn.getClientService();
                }

                public int getLocalNetworkNumber() {
                    return 0;
                }
            }));
            assertEquals(6, discovery.getAutoFailTimeout(TimeUnit.SECONDS));

            // Only the case of the key differs from "config-test", and the lookup fails.
            assertThrows(ConnectionLookupException.class, () -> new BACnetImpl().lookup("Config-test"));
        } finally {
            ConnectionManager.removeConnection(conn);
        }
    }
}
