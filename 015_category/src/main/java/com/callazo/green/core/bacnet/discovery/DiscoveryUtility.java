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
     * The first of the server's connections that is connected and carries BACnet (not the CCN/IP
     * connection to a CCN gateway): the RNet one when discovery goes through RNet (isUsingRnet),
     * else one of the server's networks.
     * @throws ConnectionException when none is
     */
    public static Connection findConnectedConnection() throws ConnectionException {
        for (Iterator it = ConnectionManager.getConnectionsIterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof Connection && ((Connection) o).getState() == Connection.CONNECTED
                    && !(o instanceof com.callazo.green.core.comm.connection.CcnIPConnection)
                    && (o instanceof com.callazo.green.core.comm.connection.BACnetRnetConnection) == isUsingRnet())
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
     * The device node of the module an RNet link reaches: the hardware device whose BACnet device
     * id is the module's ("8:instance"); null when the module is unconfigured or the store has
     * no such device.
     * @param connection the RNet connection the module answered on
     */
    public static com.callazo.green.core.data.CoreHWDevice findDevice(com.callazo.green.comm.bacnet.protocol.RnetHost host,
            com.callazo.green.core.comm.connection.BACnetRnetConnection connection, CoreDataSession session) {
        if (host.isUnconfigured())
            return null;
        String id = "8:" + host.getDeviceInstance();
        for (com.callazo.green.core.data.CoreNode node : com.callazo.green.core.data.CoreHWDevice.getAllDevices(session)) {
            if (id.equals(((com.callazo.green.core.data.CoreHWDevice) node).getDeviceId()))
                return (com.callazo.green.core.data.CoreHWDevice) node;
        }
        return null;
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
