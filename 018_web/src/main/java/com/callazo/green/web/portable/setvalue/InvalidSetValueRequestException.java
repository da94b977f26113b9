package com.callazo.green.web.portable.setvalue;

import com.callazo.green.common.CJException;

/**
 * Exceptions of this type are thrown when some aspect of the request for setting a property
 * value is not valid.
 */
public class InvalidSetValueRequestException extends CJException {
    /**
     * The constructor is package-private, so only this package raises the exception. comboId may
     * be null in the message.
     */
    InvalidSetValueRequestException(String comboId) {
        super("Request to change value of " + comboId + " is not valid");
    }
}
