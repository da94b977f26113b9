package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * A paste of a clipping (or a part of it, such as its alarm templates) into the database failed.
 */
public class PasteException extends CJException {
    public PasteException(String message) {
        super(message);
    }

    public PasteException(String message, Throwable cause) {
        super(message, cause);
    }
}
