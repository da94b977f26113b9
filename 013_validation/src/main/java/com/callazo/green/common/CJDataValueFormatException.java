package com.callazo.green.common;

/**
 * A value entered as text cannot be turned into the data it is meant for.
 */
public class CJDataValueFormatException extends CJDataValueException {
    public CJDataValueFormatException(String message) {
        super(message);
    }
}
