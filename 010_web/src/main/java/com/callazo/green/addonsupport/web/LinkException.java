package com.callazo.green.addonsupport.web;

import com.callazo.green.common.CJException;

/**
 * A link does not name a location of the web UI.
 */
public class LinkException extends CJException {
    public LinkException(String message) {
        super(message);
    }
}
