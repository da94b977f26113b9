package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A node expression cannot be evaluated.
 */
public class CoreExpressionException extends CJException {
    public CoreExpressionException(String message) {
        super(message);
    }
}
