package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJException;

/**
 * A clipping file that is not one (see com.callazo.green.core.proxy.Clipping): the message says
 * where it goes wrong.
 */
public class LibraryInvalidException extends CJException {
    public LibraryInvalidException(String message) {
        super(message);
    }
}
