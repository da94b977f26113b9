package com.callazo.green.addonsupport.xdatabase;

/**
 * A database operation failed (connecting, creating the schema, a query or an update).
 */
public class DatabaseException extends Exception {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
