/*
 * Starts the server with BACnet/IP bound through the system properties bacnet.ip.address and
 * bacnet.ip.port. A separate BACnetProtocol stack, set up as a BBMD, stands beside it. Through a
 * telnet login, a bbmd command registers the server with that BBMD, and the registration is read
 * back. After the stop, the test checks that the telnet port refuses connections and that the
 * BACnet UDP port can be bound again.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.core.data.Operator;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The started server's BACnet/IP connection (settings bacnet.ip.*), reached by the telnet command
 * line's bbmd command, and the stop that closes the connection and the telnet listener.
 */
class BACnetStartTest {
    @Test
    void theBbmdCommandReachesABbmdOverTheConnectionTheSettingsDescribeUntilTheStop() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int bacnetPort;
        // Binding port 0 and closing again yields a UDP port that is free for now; the server is
        // then told to bind it.
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            bacnetPort = free.getLocalPort();
        }
        // The telnet.port system property must be set: without it getInteger returns null, and
        // unboxing it throws.
        int telnetPort = Integer.getInteger("telnet.port");
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(Http.freePort()));
        System.setProperty("bacnet.ip.address", "127.0.0.1");
        System.setProperty("bacnet.ip.port", String.valueOf(bacnetPort));
        BACnetProtocol bbmd = new BACnetProtocol(4101, 24, new InetSocketAddress(loopback, 0), new InetSocketAddress(loopback, 47999));
        bbmd.start();
        bbmd.getNetLayer().setBbmd(true);
        String at = "127.0.0.1:" + bbmd.getNetLayer().getLocalPort();
        try {
            CoreApp.start();
            // An operator of its own, for the telnet login.
            Operator.addOperator("bacnettester", "BACnet tester", "secret".toCharArray(), "*");
            try (Socket telnet = Telnet.connect(loopback, telnetPort)) {
                telnet.setSoTimeout(20000);
                InputStream in = telnet.getInputStream();
                OutputStream out = telnet.getOutputStream();
                Telnet.login(in, out, "bacnettester", "secret");
                // The BBMD at "at" is asked to register the server's connection as a foreign
                // device; the following read lists what it registered.
                Telnet.send(out, "gsh -n /trees/network -c 'bbmd fd add " + at + "'\r\n");
                Telnet.readUntil(in, "]# ");
                Telnet.send(out, "gsh -n /trees/network -c 'bbmd fd read " + at + "'\r\n");
                // the BBMD registered the connection's own address: the one the settings bind
                String answer = Telnet.readUntil(in, "]# ");
                assertTrue(answer.contains("\n127.0.0.1:" + bacnetPort + "\r\n"), answer);
                Telnet.send(out, "exit\r\n");
            }
        } finally {
            // Stopping and clearing the BACnet properties in finally keeps a failure from leaving
            // them to other tests.
            CoreApp.stop();
            bbmd.stop();
            System.clearProperty("bacnet.ip.address");
            System.clearProperty("bacnet.ip.port");
        }
        // the stop closed the telnet listener and the connection's socket
        assertThrows(ConnectException.class, () -> new Socket(loopback, telnetPort).close());
        // (the connection's receiving thread lets go of its socket as it ends)
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(100)) {
            try (DatagramSocket again = new DatagramSocket(bacnetPort, loopback)) {
                assertEquals(bacnetPort, again.getLocalPort());
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }
}
