package com.callazo.green.core.comm.connection;

/**
 * One user's hold on a connection (see ConnectionManager.connectTo). The connection stays up while
 * sessions hold it; when the last session that found it down lets go, it is taken down again.
 */
public class ConnectionSession {
    private final Connection connection;
    private final boolean openedConnection;
    private boolean disconnected;

    ConnectionSession(Connection connection, boolean openedConnection) {
        this.connection = connection;
        this.openedConnection = openedConnection;
        connection.users.incrementAndGet();
    }

    public Connection getConnection() {
        return connection;
    }

    /** Lets go of the connection; a second call does nothing. */
    public synchronized void disconnect() {
        if (disconnected)
            return;
        disconnected = true;
        connection.users.decrementAndGet();
        ConnectionManager.release(connection, openedConnection);
    }
}
