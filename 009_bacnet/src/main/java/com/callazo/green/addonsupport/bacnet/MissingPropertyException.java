package com.callazo.green.addonsupport.bacnet;

/**
 * The object does not have the property that was read (BACnet error unknown-property).
 */
public class MissingPropertyException extends BACnetException {
    public MissingPropertyException(String message) {
        super(message);
    }
}
