package com.callazo.green.common;

/**
 * Work was refused because the server is shutting down.
 */
public class ShutdownInProgressException extends CJException {
    public ShutdownInProgressException(String message) {
        super(message);
    }
}
