package com.callazo.green.core.comm.connection;

import com.callazo.green.serviceframework.Service;

/**
 * A connection that stands for no field network at all (a system that is engineered offline):
 * it carries no requests and is never connected.
 */
public class NoConnectConnection extends Connection {
    public NoConnectConnection(String name, String connectionPath) {
        super(name, connectionPath, ConnectionType.NO_CONNECT);
    }

    @Override
    public Service getClientService() {
        return null;
    }

    @Override
    public int getBACnetSystemNetworkNumber() {
        return 0;
    }

    @Override
    public void connect() throws ConnectionException {
        throw new ConnectionException("The connection " + getName() + " connects to no network");
    }

    @Override
    public void disconnect() {
    }
}
