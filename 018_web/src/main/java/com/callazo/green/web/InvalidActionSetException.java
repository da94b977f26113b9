package com.callazo.green.web;

import com.callazo.green.common.CJException;

/**
 * A location's node has no action set the web UI can show.
 */
public class InvalidActionSetException extends CJException {
    public InvalidActionSetException(String message) {
        super(message);
    }
}
