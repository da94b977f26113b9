package com.callazo.green.common;

/**
 * The parameters given to a call are not those it takes (too few, too many, or of another kind).
 */
public class CJParameterException extends CJException {
    public CJParameterException(String message) {
        super(message);
    }
}
