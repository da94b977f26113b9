package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * A file cannot be used as a page of an action set (missing, unreadable, of an unknown kind).
 */
public class CJInvalidFileException extends CJException {
    public CJInvalidFileException(String message) {
        super(message);
    }
}
