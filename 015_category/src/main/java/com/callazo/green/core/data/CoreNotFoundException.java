package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Something looked up in the core (a node, an operator) does not exist.
 */
public class CoreNotFoundException extends CJException {
    public CoreNotFoundException(String message) {
        super(message);
    }
}
