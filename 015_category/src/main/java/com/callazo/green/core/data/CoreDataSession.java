package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * A session on the core database. Sessions are cheap; each caller opens its own and closes it.
 */
public class CoreDataSession {
    private static final CoreDataSession rootSession = new CoreDataSession();

    private boolean closed;

    private CoreDataSession() {
    }

    /**
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open() throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        return new CoreDataSession();
    }

    /** The operator the session works for; null for the system itself. */
    private Operator operator;

    /**
     * A session that works for the operator.
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open(Operator operator) throws CoreDatabaseException {
        CoreDataSession session = open();
        session.operator = operator;
        return session;
    }

    /** The operator the session works for; the system's own operator when it was opened without one. */
    public Operator getOperator() {
        return operator != null ? operator : Operator.getRootOperator();
    }

    /** The long-lived session of the system itself; it is never closed. */
    public static CoreDataSession getRootSession() {
        return rootSession;
    }

    public CoreNode getRoot() {
        checkOpen();
        return new CoreNode(this, "/");
    }

    /**
     * @throws CoreIntegrityException when the node does not exist or the database is not started
     */
    public CoreNode getExpectedNode(String path) throws CoreIntegrityException {
        checkOpen();
        if (!CoreDatabaseServer.isDatabaseAvailable() || CoreDatabaseServer.getNodeValue(path) == null)
            throw new CoreIntegrityException("Expected node " + path + " not found");
        return new CoreNode(this, path);
    }

    public void close() {
        if (this != rootSession)
            closed = true;
    }

    /** Whether the session is still open. */
    public boolean isHealthy() {
        return !closed;
    }

    /**
     * Whether the session holds changes not yet saved. The node store saves every change at
     * once, so it never does.
     */
    public boolean hasModifiedNode() {
        return false;
    }

    /** The user session the session was opened for; null when it was not opened for one. */
    private com.callazo.green.core.ui.UserSession userSession;

    /**
     * A session that works for the user's operator (the system's own when userSession is null).
     * @param mode how the session is used; the node store has one kind of session for all
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open(com.callazo.green.core.ui.UserSession userSession, int mode) throws CoreDatabaseException {
        CoreDataSession session = open(userSession == null ? null : userSession.getOperator());
        session.userSession = userSession;
        return session;
    }

    public com.callazo.green.core.ui.UserSession getUserSession() {
        return userSession;
    }

    /** Saves the session's changes; the node store saves every change at once, so there is nothing left to save. */
    public void commit() throws CoreDatabaseException {
        checkOpen();
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
    }

    /**
     * The same node reached through this session.
     * @throws CoreNotFoundException when the node does not exist (any more)
     */
    public CoreNode getCorrespondingCoreNode(CoreNode node) throws CoreNotFoundException {
        checkOpen();
        return node.copyToOtherSession(this);
    }

    private void checkOpen() {
        if (closed)
            throw new IllegalStateException("Session is closed");
    }
}
