package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A tree walk stopped because processing a node failed; the cause is that failure.
 */
public class TreeWalkerException extends CJException {
    public TreeWalkerException(Throwable cause) {
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }
}
