// Runs the RNet link stand-in on its own, for tries of the server's rnet command.
package com.callazo.stubs.rnetlink;

import java.net.InetSocketAddress;

/**
 * Starts an {@link RnetLinkStandIn} and keeps it running until the process is ended. Arguments:
 * the TCP port on loopback, the module's RNet MAC address, and host:port of the BACnet/IP device
 * the module is (e.g. the BACnet device stand-in).
 */
public final class RnetLinkMain {
    private RnetLinkMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RnetLinkMain <tcp port> <module mac 0-254> <device host:port>");
            System.exit(2);
        }
        int colon = args[2].lastIndexOf(':');
        RnetLinkStandIn link = new RnetLinkStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                new InetSocketAddress(args[2].substring(0, colon), Integer.parseInt(args[2].substring(colon + 1))));
        link.start();
        System.out.println("RNet link on 127.0.0.1:" + link.getPort() + ", module MAC " + args[1] + ", device at " + args[2]);
        Thread.currentThread().join();
    }
}
