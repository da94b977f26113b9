package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * A session on the core database. Sessions are cheap; each caller opens its own and closes it.
 */
public class CoreDataSession implements AutoCloseable {
    private static final java.util.concurrent.atomic.AtomicInteger nextSessionId = new java.util.concurrent.atomic.AtomicInteger(1);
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
     * A session of the system itself.
     * @param mode how the session is used: with FIELD_MODE its nodes' device values are read from
     *             the field when made fresh (see readsFromField); the node store has one kind of
     *             session for all else
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open(int mode) throws CoreDatabaseException {
        return open((com.callazo.green.core.ui.UserSession) null, mode);
    }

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
     * @param path an absolute path, or an expression from the root (see CoreNode.evalToNode, e.g.
     *             "$dbad/BACnetEventState" or "#eventcategories/unknown")
     * @throws CoreIntegrityException when the node does not exist or the database is not started
     */
    public CoreNode getExpectedNode(String path) throws CoreIntegrityException {
        checkOpen();
        if (!path.startsWith("/") && CoreDatabaseServer.isDatabaseAvailable()) {
            try {
                return getRoot().evalToNode(path);
            } catch (CoreExpressionException e) {
                throw new CoreIntegrityException("Expected node " + path + " not found");
            }
        }
        if (!CoreDatabaseServer.isDatabaseAvailable() || CoreDatabaseServer.getNodeValue(path) == null)
            throw new CoreIntegrityException("Expected node " + path + " not found");
        return getRoot().nodeAt(path);
    }

    /**
     * The node of the database id.
     * @throws CoreIntegrityException when no node has the id or the database is not started
     */
    public CoreNode getExpectedNode(long dbid) throws CoreIntegrityException {
        try {
            return getNode(dbid);
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException("Expected node with dbid " + dbid + " not found");
        }
    }

    /**
     * Ends the session: the nodes it added since it was opened or last committed are removed
     * again, so a session closed without commit (or after a throw) leaves no new nodes.
     */
    public void close() {
        if (CoreDatabaseServer.isDatabaseAvailable()) {
            for (String path : uncommittedAdditions)
                CoreDatabaseServer.removeNode(path);
        }
        uncommittedAdditions.clear();
        if (this != rootSession) {
            closed = true;
            trendSessions.remove(sessionId);
        }
    }

    /** The nodes the session added (see audit) since it was opened or last committed. */
    private final java.util.List<String> uncommittedAdditions = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** Whether the session is still open. */
    public boolean isHealthy() {
        return !closed;
    }

    /**
     * Whether the session holds changes not yet committed: the node store saves every change at
     * once, but the nodes the session added go again when it is closed without commit (see close).
     */
    public boolean hasModifiedNode() {
        return !uncommittedAdditions.isEmpty();
    }

    /** The user session the session was opened for; null when it was not opened for one. */
    private com.callazo.green.core.ui.UserSession userSession;

    /**
     * A session that works for the user's operator (the system's own when userSession is null).
     * @param mode how the session is used: with FIELD_MODE its nodes' device values are read from
     *             the field when made fresh (see readsFromField); the node store has one kind of
     *             session for all else
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open(com.callazo.green.core.ui.UserSession userSession, int mode) throws CoreDatabaseException {
        CoreDataSession session = open(userSession == null ? null : userSession.getOperator());
        session.userSession = userSession;
        session.mode = mode;
        return session;
    }

    /** The bit of a session's mode that makes it read its nodes' device values from the field (see CoreNode.makeFresh). */
    public static final int FIELD_MODE = 8;

    /** How the session was opened (see open(UserSession, int)). */
    private int mode;
    /** Set when the session's link to the field is closed (see closeFieldDataSession). */
    private boolean fieldDataSessionClosed;

    /**
     * Whether the session reads its nodes' device values from the field when they are made fresh:
     * it was opened with FIELD_MODE and its field data session is not closed.
     */
    public synchronized boolean readsFromField() {
        return (mode & FIELD_MODE) != 0 && !fieldDataSessionClosed;
    }

    /** Closes the session's link to the field: no device value is read through the session any more. */
    public synchronized void closeFieldDataSession() {
        checkOpen();
        fieldDataSessionClosed = true;
    }

    public com.callazo.green.core.ui.UserSession getUserSession() {
        return userSession;
    }

    /**
     * Saves the session's changes (the node store saves every change at once: the nodes the
     * session added are kept from now on, see close) and writes its audit record, if any.
     * @throws CoreIntegrityException when the core database is not available
     */
    public void commit() {
        checkOpen();
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreIntegrityException("The core database is not available");
        uncommittedAdditions.clear();
        if (auditLog != null)
            auditLog.close();
        auditLog = null;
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
            throw new ZombieException("Session is closed", this);
    }

    /** A session is used after it was closed. */
    public static class ZombieException extends com.callazo.green.common.CJRuntimeException {
        private final CoreDataSession deadSession;

        public ZombieException(String message, CoreDataSession deadSession) {
            super(message);
            this.deadSession = deadSession;
        }

        /** The closed session that was used. */
        public CoreDataSession getDeadSession() {
            return deadSession;
        }
    }

    private static final com.callazo.green.common.CJTrace trace = new com.callazo.green.common.CJTrace(CoreDataSession.class);

    /**
     * A session that works for the user's operator (the system's own when userSession is null).
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open(com.callazo.green.core.ui.UserSession userSession) throws CoreDatabaseException {
        return open(userSession, 0);
    }

    /**
     * Another session that works for the same user as the session (to commit on its own).
     * @throws CoreDatabaseException when the core database is not started
     */
    public static CoreDataSession open(CoreDataSession session) throws CoreDatabaseException {
        return open(session.getUserSession());
    }

    /**
     * The node of that database id.
     * @throws CoreNotFoundException when no node has it
     */
    public CoreNode getNode(Long dbid) throws CoreNotFoundException {
        checkOpen();
        if (dbid != null) {
            // the root's id is its hidden child "/~dbid", which getNodesWithChild leaves out
            if (dbid.toString().equals(CoreDatabaseServer.getNodeValue("/~dbid")))
                return getRoot();
            for (java.util.Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild("~dbid").entrySet()) {
                if (entry.getValue().trim().equals(dbid.toString())) {
                    CoreNode node = getRoot().nodeAt(entry.getKey());
                    if (node != null)
                        return node;
                }
            }
        }
        throw new CoreNotFoundException("No node with dbid " + dbid);
    }

    /**
     * The node at an absolute path, or the node of a global reference name (one that starts with
     * '#', e.g. "#bacnetip"; a node of that name with a TARGET stands for its target), as an object
     * of its kind.
     * @throws CoreNotFoundException when there is no such node
     */
    public CoreNode getNode(String pathOrGlobalName) throws CoreNotFoundException {
        checkOpen();
        if (pathOrGlobalName.startsWith("#")) {
            String suffix = "/" + pathOrGlobalName;
            for (String nodePath : CoreDatabaseServer.getNodesBelow("/").keySet()) {
                if (nodePath.endsWith(suffix)) {
                    CoreNode node = getRoot().nodeAt(nodePath);
                    if (node != null)
                        return node.hasAttribute(CoreNode.TARGET) ? node.getCoreNodeAttribute(CoreNode.TARGET) : node;
                }
            }
        } else if (pathOrGlobalName.startsWith("/")) {
            CoreNode node = getRoot().nodeAt(pathOrGlobalName);
            if (node != null)
                return node;
        }
        throw new CoreNotFoundException("No node " + pathOrGlobalName);
    }

    public CoreNode getNode(long dbid) throws CoreNotFoundException {
        return getNode(Long.valueOf(dbid));
    }

    /** The root of the geographic tree, where the system's own settings and name are. */
    public CoreNode getSystemLocation() throws CoreIntegrityException {
        return getExpectedNode("/trees/geographic");
    }

    /**
     * Whether the session may only read. The node store has no read-only sessions: every mode
     * opens one that may write.
     */
    public boolean isReadonly() {
        return false;
    }

    /**
     * How old a value read from the field may be. The node store holds every value as it is set
     * (see CoreNode.makeFresh), so no value is ever too old and the limits change nothing.
     * @param expiration seconds after which a value is stale
     * @param threshold  seconds within which a value counts as fresh
     */
    public void setFreshnessLimits(int expiration, int threshold) {
        checkOpen();
    }

    private final int sessionId = nextSessionId.getAndIncrement();

    /** A number no other session of this run has. */
    public int getSessionId() {
        return sessionId;
    }

    /** The session's link to the field devices' values, made when first asked for. */
    private com.callazo.green.core.field.FieldDataSession fieldDataSession;

    public synchronized com.callazo.green.core.field.FieldDataSession getFieldDataSession() {
        checkOpen();
        if (fieldDataSession == null)
            fieldDataSession = new com.callazo.green.core.field.FieldDataSession();
        return fieldDataSession;
    }

    /** Whether the session has asked for its field data session (see getFieldDataSession). */
    public synchronized boolean hasFieldDataSession() {
        return fieldDataSession != null;
    }

    /** Whether the session takes its values from trends (see useTrendDataSession). */
    public synchronized boolean hasTrendDataSession() {
        return trendDataSession != null;
    }

    /** The session's time machine of trends (see com.callazo.green.core.field.TrendDataSession); null when it uses none. */
    private com.callazo.green.core.field.TrendDataSession trendDataSession;

    /** Sessions that use a trend data session, by their number (see getSession). */
    private static final java.util.Map<Integer, CoreDataSession> trendSessions = new java.util.concurrent.ConcurrentHashMap<Integer, CoreDataSession>();

    /**
     * Makes the session take the values of the nodes it makes fresh from their trends at a time
     * of its choosing (a new trend data session each time this is called).
     */
    public synchronized void useTrendDataSession() {
        checkOpen();
        trendDataSession = new com.callazo.green.core.field.TrendDataSession();
        trendSessions.put(sessionId, this);
    }

    /** The session's trend data session; null when it uses none. */
    public synchronized com.callazo.green.core.field.TrendDataSession getTrendDataSession() {
        return trendDataSession;
    }

    /**
     * The open session of that number that uses a trend data session.
     * @throws CoreNotFoundException when there is none
     */
    public CoreDataSession getSession(int sessionId) throws CoreNotFoundException {
        CoreDataSession session = trendSessions.get(sessionId);
        if (session == null || !session.isHealthy()) {
            trendSessions.remove(sessionId);
            throw new CoreNotFoundException("No session " + sessionId + " uses trend data");
        }
        return session;
    }

    /**
     * The nodes whose values the session waits to have read from the field. The node store holds
     * every value as it is set, so none are ever waited for; a session that uses a trend data
     * session has its requests resolved and their trends read here (see TrendDataSession.update).
     * @param wait how long to wait, in milliseconds (-1 not at all)
     */
    public java.util.List<CoreNode> getDeferredNodes(long wait, boolean all, boolean waitForUpdate, com.callazo.green.core.field.FieldPriority priority) throws com.callazo.green.common.CJException {
        checkOpen();
        if (hasTrendDataSession())
            getTrendDataSession().update();
        return new java.util.ArrayList<CoreNode>();
    }

    /** Writes a note of the session to the trace, with the number it is known by. */
    public void logInfo(int number, String detail) {
        trace.info("Info " + number + (userSession != null ? " (" + userSession.getOperator() + ")" : "") + ": " + detail);
    }

    /** Writes an error of the session to the trace, with the number it is known by. */
    public void logError(int errorNumber, String detail) {
        logError(errorNumber, detail, null);
    }

    /** Writes an error of the session to the trace, with the number it is known by. */
    public void logError(int errorNumber, String detail, Throwable cause) {
        trace.error("Error " + errorNumber + (userSession != null ? " (" + userSession.getOperator() + ")" : "") + ": " + detail, cause);
    }

    /**
     * The attribute of the node at the path, read through a session of its own.
     * @param defaultValue the answer when there is no such node or it has no such attribute
     * @throws CoreDatabaseException when the core database is not started
     */
    public static boolean getBooleanAttribute(String path, NodeAttribute attribute, boolean defaultValue) throws CoreDatabaseException {
        try (CoreDataSession session = open()) {
            CoreNode node = session.getRoot().nodeAt(path);
            if (node == null || !node.hasAttribute(attribute) || node.getAttribute(attribute).trim().isEmpty())
                return defaultValue;
            return node.getBooleanAttribute(attribute);
        }
    }

    /**
     * Deletes the node. Those watching it (see ChangeWatchContext) are told, as of any deletion.
     * @throws CoreNodeDeletedException when the node is gone already
     * @throws CoreDatabaseException when the core database is not available
     */
    public void deleteWithTempNotification(CoreNode node) throws CoreDatabaseException {
        checkOpen();
        node.delete();
    }

    private AuditLog auditLog;
    private boolean auditEnabled = true;
    private boolean auditNodeAdditions = true;
    private boolean auditNodeChanges = true;
    private boolean auditNodeDeletions = true;

    /** The audit record that collects the changes made through this session; null when there is none. */
    public AuditLog getAuditLog() {
        return auditLog;
    }

    /** While set (and auditing is enabled), the session's node additions, changes and deletions become details of the record. */
    public void setAuditLog(AuditLog auditLog) {
        this.auditLog = auditLog;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    public void setAuditEnabled(boolean enabled) {
        auditEnabled = enabled;
    }

    public void setAuditNodeAdditions(boolean audit) {
        auditNodeAdditions = audit;
    }

    public void setAuditNodeChanges(boolean audit) {
        auditNodeChanges = audit;
    }

    public void setAuditNodeDeletions(boolean audit) {
        auditNodeDeletions = audit;
    }

    /**
     * The nodes of the tree (hidden ones and the prototypes below /defs left out) whose type is in
     * the category, as objects of their kind.
     */
    public java.util.List<CoreNode> selectNodesByCategory(int category) {
        java.util.List<CoreNode> found = new java.util.ArrayList<CoreNode>();
        CoreNode root = getRoot();
        for (String nodePath : CoreDatabaseServer.getNodesBelow("/").keySet()) {
            if (nodePath.contains("/~") || nodePath.startsWith("/defs/"))
                continue;
            CoreNode node = root.nodeAt(nodePath);
            if (node != null && node.isInCategory(category))
                found.add(node);
        }
        return found;
    }

    /** Adds a change made through the session to its audit record, as its settings say; an addition is noted for close. */
    void audit(String what, CoreNode node, boolean addition, boolean deletion) {
        if (addition && this != rootSession)
            uncommittedAdditions.add(node.getPath());
        if (auditLog == null || !auditEnabled)
            return;
        if (addition ? auditNodeAdditions : deletion ? auditNodeDeletions : auditNodeChanges)
            auditLog.addDetail(what + " " + node.getPath());
    }
}
