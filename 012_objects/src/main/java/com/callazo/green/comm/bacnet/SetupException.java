package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;

/**
 * The first-time setup of a device over its access port failed: the port cannot be opened, the
 * module does not answer, or it refuses.
 */
public class SetupException extends CJException {
    public SetupException(String message) {
        super(message);
    }

    public SetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
