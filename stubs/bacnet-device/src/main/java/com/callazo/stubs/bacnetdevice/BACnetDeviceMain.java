// Runs the BACnet/IP field device stand-in on its own, for tries of the server's BACnet commands.
package com.callazo.stubs.bacnetdevice;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Starts a {@link BACnetDeviceStandIn} and keeps it running until the process is ended.
 * Arguments: the UDP port, then optionally the device instance (default 4100) and the address to
 * bind (default the loopback address 127.0.0.1), then any number of "file:&lt;instance&gt;=&lt;path&gt;": a file
 * object of that instance holding the file's contents (e.g. file:94=index.txt for the index file),
 * "value:&lt;type&gt;:&lt;instance&gt;=&lt;number&gt;": an object with that present value (a real), and
 * "trend:&lt;instance&gt;=&lt;number&gt;,&lt;number&gt;,...": a trend log object (buffer of 100) holding those
 * values as records taken a minute apart, the last a minute ago; "route:&lt;network&gt;": a network
 * this device routes to (a router in front of it); "routed:&lt;network&gt;:&lt;mac&gt;=&lt;instance&gt;": a device
 * of that instance on a routed network at that one-byte MAC address, answered for through this router.
 */
public final class BACnetDeviceMain {
    private BACnetDeviceMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BACnetDeviceMain <udp port> [<device instance> [<bind address> [file:<instance>=<path> | value:<type>:<instance>=<number> | trend:<instance>=<number>,... ...]]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int instance = args.length > 1 ? Integer.parseInt(args[1]) : 4100;
        InetAddress address = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
        BACnetDeviceStandIn device = new BACnetDeviceStandIn(instance, "Device " + instance, 24, new InetSocketAddress(address, port));
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].startsWith("value:") && eq > 0) {
                String[] id = args[i].substring(6, eq).split(":");
                int objid = BACnetDeviceStandIn.objid(Integer.parseInt(id[0]), Integer.parseInt(id[1]));
                float value = Float.parseFloat(args[i].substring(eq + 1));
                device.addObject(objid, id[0] + "_" + id[1]);
                device.setProperty(objid, 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, value)));
                continue;
            }
            if (args[i].startsWith("trend:") && eq > 0) {
                int log = Integer.parseInt(args[i].substring(6, eq));
                String[] values = args[i].substring(eq + 1).split(",");
                device.getTrendLogs().addTrendLog(log, "trend_log_" + log, 100);
                long now = System.currentTimeMillis() / 60000 * 60000;
                for (int v = 0; v < values.length; v++)
                    device.getTrendLogs().addRecord(log, now - (values.length - v) * 60000L, Float.parseFloat(values[v]));
                continue;
            }
            if (args[i].startsWith("route:")) {
                device.addRoutedNetwork(Integer.parseInt(args[i].substring(6)));
                continue;
            }
            if (args[i].startsWith("routed:") && eq > 0) {
                String[] at = args[i].substring(7, eq).split(":");
                int routedInstance = Integer.parseInt(args[i].substring(eq + 1));
                device.addRoutedDevice(Integer.parseInt(at[0]), Integer.parseInt(at[1]),
                        new BACnetDeviceStandIn(routedInstance, "Device " + routedInstance, 24, new InetSocketAddress(address, 0)));
                continue;
            }
            if (!args[i].startsWith("file:") || eq < 0) {
                System.err.println("not a file or value argument (file:<instance>=<path>, value:<type>:<instance>=<number>): " + args[i]);
                System.exit(2);
            }
            device.getFieldServices().addFile(Integer.parseInt(args[i].substring(5, eq)), args[i].substring(eq + 1),
                    java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[i].substring(eq + 1))));
        }
        device.start();
        System.out.println("BACnet/IP device " + instance + " on " + address.getHostAddress() + ":" + device.getPort());
        Thread.currentThread().join();
    }
}
