package com.callazo.green.web.util;

import com.callazo.green.common.CJException;

/**
 * An upload needs the operator's confirmation; the message (already in the operator's words, with
 * its details) is shown as it is.
 */
public class DetailedConfirmMessageException extends CJException {
    public DetailedConfirmMessageException(String message) {
        super(message);
    }
}
