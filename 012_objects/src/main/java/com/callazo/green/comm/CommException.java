package com.callazo.green.comm;

import com.callazo.green.common.CJRuntimeException;

/**
 * A communication failure. The code tells its kind; 255 is a general failure (for example a
 * timeout). It is unchecked: results of asynchronous requests pass it on to the caller as it is.
 */
public class CommException extends CJRuntimeException {
    private final int code;

    public CommException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CommException(int code, String message) {
        this(message, code);
    }

    public CommException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Context added by the callers it passed through, in front of the message. */
    private volatile String info = "";

    public void addInfo(String text) {
        info = text + info;
    }

    @Override
    public String getMessage() {
        return info + super.getMessage();
    }
}
