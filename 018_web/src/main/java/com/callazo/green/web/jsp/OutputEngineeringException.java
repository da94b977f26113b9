package com.callazo.green.web.jsp;

import com.callazo.green.common.CJException;

/**
 * A control's output could not be made from its template: a numbered error with its parameters.
 */
public class OutputEngineeringException extends CJException {

    private final String[] errorMessageParameters;

    public OutputEngineeringException(int errorNumber, String[] errorMessageParameters) {
        super(errorNumber, "Output error " + errorNumber);
        this.errorMessageParameters = errorMessageParameters;
    }

    public String[] getErrorMessageParameters() {
        return errorMessageParameters;
    }
}
