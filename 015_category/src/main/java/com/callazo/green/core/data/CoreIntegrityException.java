package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * An expected node is missing from the core database. Callers rely on the store having it, so
 * it is not declared where it can be thrown.
 */
public class CoreIntegrityException extends CJRuntimeException {
    public CoreIntegrityException(String message) {
        super(message);
    }

    public CoreIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
