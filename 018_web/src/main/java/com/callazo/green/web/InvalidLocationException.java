package com.callazo.green.web;

import com.callazo.green.common.CJException;

/**
 * A location of the web UI (a tree node with its action, category, instance and facet) that does
 * not exist or cannot be reached.
 */
public class InvalidLocationException extends CJException {
    public InvalidLocationException(String message) {
        super(message);
    }

    public InvalidLocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
