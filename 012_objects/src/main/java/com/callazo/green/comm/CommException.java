package com.callazo.green.comm;

import com.callazo.green.common.CJException;

/**
 * A communication failure. The code tells its kind; 255 is a general failure (for example a
 * timeout).
 */
public class CommException extends CJException {
    private final int code;

    public CommException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CommException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
