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

    /** Text put before the message by addInfo, most recent first. */
    private String info = "";

    /** Puts the text before the exception's message (see getMessage), e.g. where it was caught. */
    public void addInfo(String text) {
        info = text + info;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return info.isEmpty() ? message : info + (message == null ? "" : message);
    }
}
