package com.callazo.green.web.ajax.conversion;

/**
 * A payload could not be turned into the form its consumer asked for.
 */
public class PayloadConversionException extends Exception {

    public PayloadConversionException(String message) {
        super(message);
    }

    public PayloadConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
