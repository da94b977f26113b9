package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;
import java.util.List;

/**
 * What BACnet discovery works through: the server's connections and the network it discovers.
 */
public class DiscoveryUtility {
    private DiscoveryUtility() {
    }

    /**
     * The first of the server's connections that is connected.
     * @throws ConnectionException when none is
     */
    public static Connection findConnectedConnection() throws ConnectionException {
        for (Iterator it = ConnectionManager.getConnectionsIterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof Connection && ((Connection) o).getState() == Connection.CONNECTED)
                return (Connection) o;
        }
        throw new ConnectionException("No connection is connected");
    }

    /**
     * Whether discovery goes through a controller's local (Rnet) port, as a laptop tool does,
     * rather than through the server's networks (setting callazo.green.discovery.rnet).
     */
    public static boolean isUsingRnet() {
        return "true".equalsIgnoreCase(CJProduct.getProperty("callazo.green.discovery.rnet"));
    }

    /**
     * The network discovery fills: the first top-level network of the network tree.
     * @throws CoreNotFoundException when the network tree has none
     */
    public static CoreNetwork getDiscoveredNetwork(CoreDataSession session) throws CoreNotFoundException {
        List<CoreNetwork> networks = CoreNetwork.findTopLevelNetworks(session);
        if (networks.isEmpty())
            throw new CoreNotFoundException("The network tree has no network");
        return networks.get(0);
    }
}
