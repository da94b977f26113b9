package com.callazo.green.core.data;

/**
 * Something looked up in the core (a node, an operator) does not exist.
 */
public class CoreNotFoundException extends CoreDatabaseException {
    public CoreNotFoundException(String message) {
        super(message);
    }

    public CoreNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
