package com.callazo.green.common;

/**
 * The user's session was closed by force (for example by an administrator or a logout elsewhere).
 */
public class CJForcedClosedUserSessionException extends CJInvalidSessionException {
    public CJForcedClosedUserSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
