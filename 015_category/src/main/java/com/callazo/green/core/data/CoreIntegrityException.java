package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * An expected node is missing from the core database.
 */
public class CoreIntegrityException extends CJException {
    public CoreIntegrityException(String message) {
        super(message);
    }
}
