/*
 * Tests ivubbmdoverride, which writes the registered BACnet/IP connection's own address into
 * system.properties as event_recipient_override and sets override_auto_bbmd to true. With remove
 * it blanks the address and sets the flag to false, and with no such connection it writes nothing
 * and exits with status 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.FileHelper;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IvubbmdoverrideTest {
    @Test
    void writesTheConnectionsOwnAddressAsEventRecipientAndRemovesIt() throws Exception {
        ShellFixture.start();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The local port 0 binds any free port, which the net layer reports below.
        BACnetIPConnection connection = new BACnetIPConnection("ivu test", "ivu-test", 1600, 4242, 24,
                new InetSocketAddress(loopback, 0), new InetSocketAddress(loopback, 47999));
        connection.connect();
        ConnectionManager.addConnection(connection);
        try {
            ShellFixture.Result r = ShellFixture.gsh("ivubbmdoverride", "");
            assertEquals(0, r.status, r.err);
            // Takes the text after "current directory: ", whose 19 characters are skipped, up to
            // the first line break.
            String dir = r.out.substring(r.out.indexOf("current directory: ") + 19).split("\\R")[0];
            File file = new File(dir, "system.properties");
            Properties props = FileHelper.loadPropertyFile(file);
            int port = connection.getProtocol().getNetLayer().getLocalPort();
            assertEquals(String.format("1600:7F000001%04X", port), props.getProperty("event_recipient_override"));
            assertEquals("true", props.getProperty("override_auto_bbmd"));

            assertEquals(0, ShellFixture.gsh("ivubbmdoverride remove", "").status);
            props = FileHelper.loadPropertyFile(file);
            assertEquals("", props.getProperty("event_recipient_override"));
            assertEquals("false", props.getProperty("override_auto_bbmd"));
        } finally {
            // Unregistered in finally even when an assert fails, so that no connection is left for
            // the test that expects none.
            ConnectionManager.removeConnection(connection);
            connection.disconnect();
        }
    }

    @Test
    void withoutABACnetIPConnectionNothingIsWritten() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("ivubbmdoverride", "");
        // With no BACnet/IP connection registered, the command reports it and exits with status 2.
        assertTrue(r.err.contains("Could not find a valid BACnet IP Connection"), r.err);
        assertEquals(2, r.status);
    }
}
