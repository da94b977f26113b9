package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJException;

/**
 * A connection could not be opened or used.
 */
public class ConnectionException extends CJException {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
