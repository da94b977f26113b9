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
}
