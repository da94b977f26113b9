package com.callazo.green.core.comm.connection;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the configured connections, in the order they were added.
 */
public class ConnectionManager {
    private static final List<Connection> connections = new CopyOnWriteArrayList<>();

    private ConnectionManager() {
    }

    public static Iterator getConnectionsIterator() {
        return connections.iterator();
    }

    public static void addConnection(Connection connection) {
        connections.add(connection);
    }

    public static void removeConnection(Connection connection) {
        connections.remove(connection);
    }

    /** The connection with this lookup string or name, or null. */
    public static Connection getConnection(String lookup) {
        for (Connection c : connections)
            if (c.getConnectionPath().equals(lookup) || c.getName().equals(lookup))
                return c;
        return null;
    }

    /**
     * The connection of a connection point (see CoreNode.findMyConnectionPoint): the one its hidden
     * child "~connection" names.
     * @throws com.callazo.green.common.CJException when the node names no connection or no such connection is configured
     */
    public static Connection getConnection(com.callazo.green.core.data.CoreNode connectionPoint) throws com.callazo.green.common.CJException {
        String lookup = connectionPoint.evalToNode("~connection").getValueString();
        Connection connection = getConnection(lookup);
        if (connection == null)
            throw new ConnectionException("No connection \"" + lookup + "\" for " + connectionPoint);
        return connection;
    }

    public static boolean isInitialized() {
        return true;
    }
}
