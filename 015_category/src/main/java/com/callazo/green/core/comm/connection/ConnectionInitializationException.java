package com.callazo.green.core.comm.connection;

/**
 * A connection could not be started (see Connection.start).
 */
public class ConnectionInitializationException extends ConnectionException {
    public ConnectionInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
