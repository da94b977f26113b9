package com.callazo.green.common;

/**
 * The request's HTTP session is not the one the user's session was made in, or it is gone.
 */
public class CJInvalidHttpSessionException extends CJInvalidSessionException {
    public CJInvalidHttpSessionException(String message) {
        super(message);
    }
}
