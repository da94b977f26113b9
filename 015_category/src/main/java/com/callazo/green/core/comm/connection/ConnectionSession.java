package com.callazo.green.core.comm.connection;

/**
 * One user's hold on a connection (see ConnectionManager.connectTo). The connection stays up while
 * sessions hold it; when the last session that found it down lets go, it is taken down again.
 */
public class ConnectionSession {
    private final Connection connection;
    private final boolean openedConnection;
    private boolean disconnected;

    private final String user;

    ConnectionSession(Connection connection, boolean openedConnection, com.callazo.green.core.data.CoreNode node) {
        this.connection = connection;
        this.openedConnection = openedConnection;
        this.user = Thread.currentThread().getName() + " (" + node.getPath() + ")";
        connection.users.incrementAndGet();
        connection.sessions.add(this);
    }

    /** Who holds the connection: the thread that opened the session and the node it was opened for. */
    public Object getUser() {
        return user;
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
        connection.sessions.remove(this);
        ConnectionManager.release(connection, openedConnection);
    }
}
