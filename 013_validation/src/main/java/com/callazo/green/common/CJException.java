package com.callazo.green.common;

/**
 * Checked exception of the product. It may carry an error number (for example 1017 for a failed
 * login); the number is 0 when none was given.
 */
public class CJException extends Exception {
    private final int errorNumber;

    public CJException(String message) {
        this(0, message);
    }

    public CJException(String message, Throwable cause) {
        super(message, cause);
        this.errorNumber = 0;
    }

    public CJException(int errorNumber) {
        this(errorNumber, "Error " + errorNumber);
    }

    public CJException(int errorNumber, String message) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }
}
