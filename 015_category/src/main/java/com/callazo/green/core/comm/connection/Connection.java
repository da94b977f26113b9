package com.callazo.green.core.comm.connection;

import com.callazo.green.serviceframework.Service;

/**
 * A configured connection to a field network, with the client service that carries requests to
 * it.
 */
public abstract class Connection {
    /**
     * Where a connection is: not connected, connecting, connected, failed to connect, or stopped
     * (not to be connected). Its key names its text in the user's language.
     */
    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED, CONNECTION_FAILED, STOPPED;

        public String getKey() {
            return "Connection_State_" + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static final State DISCONNECTED = State.DISCONNECTED;
    public static final State CONNECTING = State.CONNECTING;
    public static final State CONNECTED = State.CONNECTED;
    public static final State CONNECTION_FAILED = State.CONNECTION_FAILED;
    public static final State STOPPED = State.STOPPED;

    private final String name;
    private final String connectionPath;
    private final ConnectionType type;
    protected volatile State state = DISCONNECTED;

    protected Connection(String name, String connectionPath, ConnectionType type) {
        this.name = name;
        this.connectionPath = connectionPath;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** The lookup string of the connection. */
    public String getConnectionPath() {
        return connectionPath;
    }

    public ConnectionType getType() {
        return type;
    }

    public State getState() {
        stateObservable.setValue(state);
        return state;
    }

    /** The state as an observable value; its observers are told of a change when the state is next read or changed by start or stop. */
    private final com.callazo.green.common.CJObservableValue stateObservable = new com.callazo.green.common.CJObservableValue(DISCONNECTED);
    /** The sessions that hold the connection (see ConnectionSession). */
    final java.util.concurrent.atomic.AtomicInteger users = new java.util.concurrent.atomic.AtomicInteger();

    public com.callazo.green.common.CJObservableValue getStateObservable() {
        return stateObservable;
    }

    /** How many sessions hold the connection. */
    public int getUserCount() {
        return users.get();
    }

    /** The sessions that hold the connection now. */
    final java.util.Set<ConnectionSession> sessions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The sessions that hold the connection now (see ConnectionSession.getUser for whose they are). */
    public java.util.Collection<ConnectionSession> getSessions() {
        return new java.util.ArrayList<ConnectionSession>(sessions);
    }

    /** Ends the hold of every session on the connection and takes it down; a new session brings it up again. */
    public void disconnectAll() {
        for (ConnectionSession session : getSessions())
            session.disconnect();
        disconnect();
    }

    /**
     * Stops the connection: waits up to the seconds given for the sessions holding it to let go,
     * then takes it down. It stays STOPPED (sessions do not bring it up) until it is started.
     */
    public void stop(int waitSeconds) {
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        while (users.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        disconnect();
        state = STOPPED;
        ConnectionManager.stopped(this);
        stateObservable.setValue(state);
    }

    /**
     * Brings the connection up; with wait the call returns once it is connected, else it is
     * brought up on a thread of its own (a failure then shows as the state CONNECTION_FAILED).
     * @throws ConnectionInitializationException when it cannot be brought up (with wait)
     */
    public void start(boolean wait) throws ConnectionInitializationException {
        if (!wait) {
            Thread t = new Thread(() -> {
                try {
                    start(true);
                } catch (ConnectionInitializationException e) {
                    // the state tells it
                }
            }, "Start of connection " + name);
            t.setDaemon(true);
            t.start();
            return;
        }
        try {
            connect();
            stateObservable.setValue(state);
        } catch (ConnectionException e) {
            state = CONNECTION_FAILED;
            stateObservable.setValue(state);
            throw new ConnectionInitializationException("The connection " + name + " cannot be started: " + e.getMessage(), e);
        }
    }

    /** Tuning values set for this connection, by parameter name. */
    private final java.util.Map<String, Integer> tuning = new java.util.concurrent.ConcurrentHashMap<>();

    /** The parameter with the value set for this connection; the parameter itself when none is set. */
    public com.callazo.green.comm.TuningParameter getTuningParameter(com.callazo.green.comm.TuningParameter parameter) {
        Integer value = tuning.get(parameter.getName());
        return value == null ? parameter : new com.callazo.green.comm.TuningParameter(parameter.getName(), value);
    }

    public void setTuningParameter(String name, int value) {
        tuning.put(name, value);
    }

    public abstract Service getClientService();

    /**
     * The service that takes the requests other devices send over this connection (event
     * notifications, ...); null when the connection has none.
     */
    public Service getServerService() {
        return null;
    }

    /** The network number of the BACnet network this connection is on. */
    public abstract int getBACnetSystemNetworkNumber();

    public abstract void connect() throws ConnectionException;

    public abstract void disconnect();
}
