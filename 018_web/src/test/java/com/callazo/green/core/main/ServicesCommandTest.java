/*
 * Starts the core app on loopback with a free HTTP port and a free UDP port for BACnet/IP. It
 * submits one asynchronous request of an unknown type to the BACnet/IP service and waits for its
 * callback. Then it checks what the telnet commands services and servicestats print, including one
 * unknown service name. After the stop it checks that the service manager no longer holds the
 * service but still reports the statistics it had at shutdown. The failed request must finish
 * before the stats are read, and the shutdown statistics are read only after CoreApp.stop.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.Operator;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The telnet commands services and servicestats on the services the started core runs: its
 * BACnet/IP connection's client service, with a request it refused.
 */
class ServicesCommandTest {
    @Test
    void servicesAndServicestatsShowTheConnectionsServiceAndItsFigures() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int bacnetPort;
        // The OS picks a free UDP port, and the socket closes before the start so the BACnet/IP
        // connection can bind it.
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            bacnetPort = free.getLocalPort();
        }
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(Http.freePort()));
        System.setProperty("bacnet.ip.address", "127.0.0.1");
        System.setProperty("bacnet.ip.port", String.valueOf(bacnetPort));
        try {
            CoreApp.start();
            Operator.addOperator("servicetester", "Service tester", "secret".toCharArray(), "*");
            // a request type the BACnet client processor does not know fails
            CountDownLatch done = new CountDownLatch(1);
            // The callback is the only sign the request has ended. Counting the latch down in it
            // lets the test wait without polling.
            ServiceManager.lookup("BACnet/IP").putAsyncRequest(new CJServiceRequest(999, 20, null, r -> done.countDown()));
            // If the callback does not run within 10 s, the test fails here.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            try (Socket telnet = Telnet.connect(loopback, Integer.getInteger("telnet.port"))) {
                telnet.setSoTimeout(20000);
                InputStream in = telnet.getInputStream();
                OutputStream out = telnet.getOutputStream();
                Telnet.login(in, out, "servicetester", "secret");
                Telnet.send(out, "services\r\n");
                // Reading up to the prompt ending in "]# " collects the whole output of one
                // command before the next is sent.
                String services = Telnet.readUntil(in, "]# ");
                // The row is matched with its exact spacing, CR LF included, so a change in column
                // widths breaks this check.
                assertTrue(services.contains("\r\nBACnet/IP              Running      Idle                              0      0\r\n"), services);
                Telnet.send(out, "servicestats show BACnet/IP\r\n");
                String stats = Telnet.readUntil(in, "]# ");
                assertTrue(stats.contains("Requests Submitted:      1\r\n"), stats);
                assertTrue(stats.contains("Requests Failed:         1\r\n"), stats);
                // With the only request failed, the average reads N/A.
                assertTrue(stats.contains("Average Request Time:    N/A\r\n"), stats);
                assertTrue(stats.contains("Unsupported BACnet request type 999"), stats);
                Telnet.send(out, "services locks nosuch\r\n");
                String unknown = Telnet.readUntil(in, "]# ");
                // An unknown service name gets a not-found message rather than an error.
                assertTrue(unknown.contains("Service [nosuch] not found."), unknown);
                Telnet.send(out, "exit\r\n");
            }
        } finally {
            CoreApp.stop();
            System.clearProperty("bacnet.ip.address");
            System.clearProperty("bacnet.ip.port");
        }
        // the stop shut the service down: servicestats shutdown reads what it had then
        assertEquals(null, ServiceManager.lookup("BACnet/IP"));
        assertEquals("Stopped", ServiceManager.getShutdownStatisticsForService("BACnet/IP").getServiceState());
        assertEquals(1, ServiceManager.getShutdownStatisticsForService("BACnet/IP").getNumberRequestsFailed());
    }
}
