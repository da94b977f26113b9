package com.callazo.green.core.comm.connection;

import com.callazo.green.serviceframework.Service;

/**
 * A configured connection to a field network, with the client service that carries requests to
 * it.
 */
public abstract class Connection {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String name;
    private final String connectionPath;
    private final ConnectionType type;
    protected volatile int state = DISCONNECTED;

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

    public int getState() {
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
