package com.callazo.green.common;

/**
 * A primitive (a value of the core shown on a page) could not be registered with the page's
 * binder. It carries the error number of the message to show and the texts the message is
 * filled in with (see ErrorNumber.numberToText).
 */
public class CJPrimitiveRegistrationException extends CJException {
    private final String[] parameters;

    public CJPrimitiveRegistrationException(int errorNumber, String[] parameters) {
        super(errorNumber, "Error " + errorNumber + (parameters == null ? "" : " " + java.util.Arrays.toString(parameters)));
        this.parameters = parameters == null ? new String[0] : parameters.clone();
    }

    /** The texts the error message is filled in with, in order ({0}, {1}...). */
    public String[] getErrorMessageParameters() {
        return parameters.clone();
    }
}
