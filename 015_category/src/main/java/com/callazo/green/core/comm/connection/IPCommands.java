/*
 * Sends a time sync that carries the server's current time, either over every CCN/IP connection
 * the ConnectionManager holds or over the one connection found for a node's connection point. Each
 * factory returns a fresh anonymous command object with no state of its own. Both objects end in
 * sendTimesync, which stamps the time at the moment of each send. Failures become
 * CJRuntimeException because the interface method declares no checked exception.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The commands sent over IP connections: over all of them (IPCommandInterface) or over the CCN/IP
 * connection of a node (CCNIPCommandInterface).
 */
public class IPCommands {
    /**
     * Only the static factories are used; no instance is made.
     */
    private IPCommands() {
    }

    /** Sends over every CCN/IP connection of the ConnectionManager. */
    public static IPCommandInterface getIPCommandInterface() {
        return new IPCommandInterface() {
            public void sendBroadcastTimesync(CoreNode node) {
                // Failures are gathered so that one failing connection does not stop the others. A
                // failure reads "name: message", and the thrown text lists them all, e.g. "Time
                // sync failed on [gw1: timeout]".
                List<String> failures = new ArrayList<String>();
                int sent = 0;
                // Connections that are not CcnIPConnection are passed over and are not counted in
                // sent.
                for (Iterator it = ConnectionManager.getConnectionsIterator(); it.hasNext(); ) {
                    Object connection = it.next();
                    if (connection instanceof CcnIPConnection) {
                        sent++;
                        try {
                            sendTimesync((CcnIPConnection) connection);
                        } catch (CJException e) {
                            failures.add(((CcnIPConnection) connection).getName() + ": " + e.getMessage());
                        }
                    }
                }
                // The check for no CCN/IP connection comes first, so an empty manager is reported
                // as that and not as a failure.
                if (sent == 0)
                    throw new CJRuntimeException("No IP connection takes a time sync");
                if (!failures.isEmpty())
                    throw new CJRuntimeException("Time sync failed on " + failures);
            }
        };
    }

    /** Sends over the CCN/IP connection of the node's connection point. */
    public static CCNIPCommandInterface getCCNIPCommandInterface() {
        return new CCNIPCommandInterface() {
            public void sendBroadcastTimesync(CoreNode node) {
                try {
                    // A CJException from the lookup, the type check or the send is wrapped with
                    // its message kept and its cause attached.
                    Connection connection = ConnectionManager.getConnection(node.findMyConnectionPoint());
                    if (!(connection instanceof CcnIPConnection))
                        throw new CJException("The connection " + connection.getName() + " of " + node.getPath() + " is no CCN/IP connection");
                    sendTimesync((CcnIPConnection) connection);
                } catch (CJException e) {
                    throw new CJRuntimeException("Time sync failed: " + e.getMessage(), e);
                }
            }
        };
    }

    private static void sendTimesync(CcnIPConnection connection) throws CJException {
        // A new Date is taken for each connection, so during a broadcast each device gets the time
        // of its own send.
        connection.getRequestProcessor().sendTimesync(new Date());
    }
}
