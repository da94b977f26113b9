package com.callazo.green.addonsupport.bacnet;

/**
 * No connection matched a connection lookup.
 */
public class ConnectionLookupException extends BACnetException {
    public ConnectionLookupException(String message) {
        super(message);
    }
}
