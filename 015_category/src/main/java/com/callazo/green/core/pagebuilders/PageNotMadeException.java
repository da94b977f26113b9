package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * The page of a file could not be made.
 */
public class PageNotMadeException extends CJException {
    public PageNotMadeException(String message) {
        super(message);
    }
}
