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

    /**
     * Takes the connection with this lookup string or name out of the configured connections.
     * @throws ConnectionException when there is none
     */
    public static void removeConnection(String lookup) throws ConnectionException {
        Connection connection = getConnection(lookup);
        if (connection == null)
            throw new ConnectionException("No connection \"" + lookup + "\"");
        removeConnection(connection);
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
     * child "~connection" names, by its TARGET when it has one (as discovery sets it), else by its value.
     * @throws ConnectionException when the node names no connection or no such connection is configured
     */
    public static Connection getConnection(com.callazo.green.core.data.CoreNode connectionPoint) throws ConnectionException {
        String lookup;
        try {
            com.callazo.green.core.data.CoreNode named = connectionPoint.evalToNode("~connection");
            lookup = named.getAttribute(com.callazo.green.core.data.CoreNode.TARGET, "").trim();
            if (lookup.isEmpty())
                lookup = named.getValueString();
        } catch (com.callazo.green.common.CJException e) {
            throw new ConnectionException("No connection named by " + connectionPoint + ": " + e.getMessage(), e);
        }
        Connection connection = getConnection(lookup);
        if (connection == null)
            throw new ConnectionException("No connection \"" + lookup + "\" for " + connectionPoint);
        return connection;
    }

    /** Sessions holding each connection that a session brought up. */
    private static final java.util.Map<Connection, Integer> openedHolds = new java.util.HashMap<>();

    /**
     * A session on the connection of the node's connection point; the connection is brought up
     * when it is down.
     * @throws ConnectionException when the node has no connection or it cannot be brought up
     */
    public static ConnectionSession connectTo(com.callazo.green.core.data.CoreNode node) throws ConnectionException {
        Connection connection;
        try {
            connection = getConnection(node.findMyConnectionPoint());
        } catch (ConnectionException e) {
            throw e;
        } catch (com.callazo.green.common.CJException e) {
            throw new ConnectionException("No connection for " + node + ": " + e.getMessage(), e);
        }
        synchronized (openedHolds) {
            Integer holds = openedHolds.get(connection);
            if (holds != null) {
                openedHolds.put(connection, holds + 1);
                return new ConnectionSession(connection, true, node);
            }
            if (connection.getState() == Connection.CONNECTED)
                return new ConnectionSession(connection, false, node);
            if (connection.getState() == Connection.STOPPED)
                throw new ConnectionException("The connection " + connection.getName() + " is stopped");
            connection.connect();
            openedHolds.put(connection, 1);
            return new ConnectionSession(connection, true, node);
        }
    }

    /** Ends a session's hold; the last hold on a connection a session brought up takes it down. */
    static void release(Connection connection, boolean opened) {
        if (!opened)
            return;
        synchronized (openedHolds) {
            Integer holds = openedHolds.get(connection);
            if (holds == null)
                return;
            if (holds > 1) {
                openedHolds.put(connection, holds - 1);
            } else {
                openedHolds.remove(connection);
                connection.disconnect();
            }
        }
    }

    /** Forgets the holds on a connection that was stopped: its sessions' ends no longer take it down. */
    static void stopped(Connection connection) {
        synchronized (openedHolds) {
            openedHolds.remove(connection);
        }
    }

    public static boolean isInitialized() {
        return true;
    }
}
