/*
 * Checked exception for failed web operator validation. The cause-only constructor reuses the
 * cause's message, so it reads like the failure it wraps.
 */
package com.callazo.green.addonsupport.web.auth;

/**
 * A web operator could not be validated.
 */
public class ValidationException extends Exception {
    public ValidationException() {
        super("Validation failed");
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
