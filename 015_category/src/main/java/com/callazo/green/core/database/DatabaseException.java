package com.callazo.green.core.database;

import com.callazo.green.common.CJException;

/**
 * A database of the core cannot be reached or read.
 */
public class DatabaseException extends CJException {
    public DatabaseException(String message) {
        super(message);
    }
}
