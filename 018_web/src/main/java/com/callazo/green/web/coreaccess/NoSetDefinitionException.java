package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;

/**
 * An association has no set definition to give its choices.
 */
public class NoSetDefinitionException extends CJException {

    public NoSetDefinitionException(String message) {
        super(message);
    }
}
