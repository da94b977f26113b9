package com.callazo.green.common;

/**
 * The user session acted on is no longer valid (closed or expired).
 */
public class CJInvalidSessionException extends CJException {
    public CJInvalidSessionException(String message) {
        super(message);
    }

    public CJInvalidSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
