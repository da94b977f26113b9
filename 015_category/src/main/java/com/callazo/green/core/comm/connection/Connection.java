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
        return state;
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

    /** The network number of the BACnet network this connection is on. */
    public abstract int getBACnetSystemNetworkNumber();

    public abstract void connect() throws ConnectionException;

    public abstract void disconnect();
}
