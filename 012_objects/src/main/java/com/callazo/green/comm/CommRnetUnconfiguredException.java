package com.callazo.green.comm;

/**
 * The module an RNet link is connected to is not configured (it has no device instance of its own).
 */
public class CommRnetUnconfiguredException extends CommException {
    public CommRnetUnconfiguredException(String message) {
        super(message, 255);
    }
}
