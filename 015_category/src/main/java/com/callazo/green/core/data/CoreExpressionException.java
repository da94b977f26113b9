package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A node expression cannot be evaluated.
 */
public class CoreExpressionException extends CJException {
    /** What the caller was doing, put before the message (see addInfo). */
    private final StringBuilder info = new StringBuilder();

    public CoreExpressionException(String message) {
        super(message);
    }

    public CoreExpressionException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Puts what the caller was doing before the message, e.g. "Trying to register ... ". */
    public void addInfo(String text) {
        info.insert(0, text);
    }

    @Override
    public String getMessage() {
        return info + super.getMessage();
    }
}
