package com.callazo.green.core.main.diagnostics;

import com.callazo.green.core.comm.connection.ConnectionManager;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Status text about the server's field communications, for diagnostics.
 */
public class CommunicationsInformation {
    private CommunicationsInformation() {
    }

    /**
     * Writes the status of the server's modems. The connection kinds (see
     * com.callazo.green.core.comm.connection.ConnectionType) hold no modem, so every configured
     * connection is listed as one without a modem.
     */
    public static void appendModemStatus(PrintWriter out) {
        int count = 0;
        for (Iterator it = ConnectionManager.getConnectionsIterator(); it.hasNext(); count++) {
            com.callazo.green.core.comm.connection.Connection connection = (com.callazo.green.core.comm.connection.Connection) it.next();
            out.println("Connection " + connection.getName() + " (" + connection.getType() + "): no modem");
        }
        out.println(count == 0 ? "No connections are configured; no modems." : "No modems are configured.");
    }

    /** Writes the BACnet stack's settings: this device, its port, timeouts and the binding counts. */
    public static void appendBACnetSettings(com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor processor, PrintWriter out,
                                            com.callazo.green.core.data.CoreDataSession session) {
        com.callazo.green.comm.bacnet.protocol.BACnetDevice device = processor.getProtocol().getDevice();
        out.println("BACnet device instance: " + device.getInstance());
        out.println("UDP port: " + processor.getProtocol().getNetLayer().getLocalPort());
        out.println("Max APDU length accepted: " + device.getMaxAPDULength());
        out.println("Segmentation: " + device.tsProperty((short) 107, -1));
        out.println("Confirmed request timeout: " + processor.getProtocol().getConfirmedRequestTimeout() + " ms, retries: "
                + processor.getProtocol().getClientRetries());
        out.println("BBMD: " + processor.getProtocol().getNetLayer().isBbmd());
    }

    /** Writes the stack's routers, one line per network. */
    public static void appendBACnetBindShowNetworks(com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor processor, PrintWriter out) {
        java.util.List<com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress> routers = processor.queryNetworkBindings();
        out.println("Network bindings: " + routers.size());
        for (com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress r : routers)
            out.println("  network " + r.getNetwork() + " through router " + r.getRouterAddress());
    }

    /**
     * Writes the stack's device bindings, one line per device.
     * @param details with the address's network and MAC written the BACnet/IP way as well
     */
    public static void appendBACnetBindShowDevices(com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor processor, PrintWriter out, boolean details) {
        java.util.List<com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding> bindings = processor.getAddressBindingTable().getAddressBindings();
        out.println("Device bindings: " + bindings.size());
        for (com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding b : bindings) {
            String line = "  " + com.callazo.green.comm.bacnet.protocol.BACnet.intToDisplayString(b.getDevid()) + " at " + b.getAddress();
            if (details)
                line += " (network " + b.getAddress().getNetwork() + ", " + b.getAddress().toString(com.callazo.green.common.comm.MediaType.BACNET_IP) + ")";
            out.println(line);
        }
    }
}
