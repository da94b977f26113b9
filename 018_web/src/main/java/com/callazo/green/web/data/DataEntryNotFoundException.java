package com.callazo.green.web.data;

import com.callazo.green.common.CJException;

/**
 * No entry is found for the id or path asked for.
 */
public class DataEntryNotFoundException extends CJException {

    public DataEntryNotFoundException(String message) {
        super(message);
    }

    public DataEntryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
