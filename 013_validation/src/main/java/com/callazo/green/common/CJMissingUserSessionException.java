package com.callazo.green.common;

/**
 * No user session is known by the id the request names.
 */
public class CJMissingUserSessionException extends CJInvalidSessionException {
    public CJMissingUserSessionException(String message) {
        super(message);
    }
}
