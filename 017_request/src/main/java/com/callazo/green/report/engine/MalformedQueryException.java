package com.callazo.green.report.engine;

/**
 * A report query that cannot be understood: an unknown element or field, a missing attribute or a
 * value of the wrong form.
 */
public class MalformedQueryException extends Exception {
    public MalformedQueryException(String message) {
        super(message);
    }

    public MalformedQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
