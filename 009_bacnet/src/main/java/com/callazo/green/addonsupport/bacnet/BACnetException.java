package com.callazo.green.addonsupport.bacnet;

/**
 * A BACnet operation failed. The cause, when there is one, tells the low-level reason.
 */
public class BACnetException extends Exception {
    public BACnetException(String message) {
        super(message);
    }

    public BACnetException(String message, Throwable cause) {
        super(message, cause);
    }
}
