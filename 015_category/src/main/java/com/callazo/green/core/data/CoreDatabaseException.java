package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * The core database is not available or failed.
 */
public class CoreDatabaseException extends CJException {
    public CoreDatabaseException(String message) {
        super(message);
    }

    public CoreDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
