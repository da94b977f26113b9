package com.callazo.green.common;

/**
 * A value does not fit the data it is meant for (wrong format, out of range, unknown name).
 */
public class CJDataValueException extends CJException {
    public CJDataValueException(String message) {
        super(message);
    }

    public CJDataValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
