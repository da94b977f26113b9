package com.callazo.green.common.service;

import com.callazo.green.common.CJException;

/**
 * A service could not take or carry out a request.
 */
public class CJServiceException extends CJException {
    public CJServiceException(String message) {
        super(message);
    }

    public CJServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
