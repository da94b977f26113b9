package com.callazo.green.common;

/**
 * The user's session has expired: it was idle longer than its timeout.
 */
public class CJExpiredUserSessionException extends CJInvalidSessionException {
    public CJExpiredUserSessionException(String message) {
        super(message);
    }
}
