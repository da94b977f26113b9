/*
 * Unchecked failure thrown, for example, when a directory cannot be created; out-of-sequence
 * requests subclass it.
 */
package com.callazo.green.common;

/**
 * Unchecked exception of the product.
 */
public class CJRuntimeException extends RuntimeException {
    public CJRuntimeException(String message) {
        super(message);
    }

    /**
     * The cause is kept, so its stack trace prints with this one.
     */
    public CJRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
