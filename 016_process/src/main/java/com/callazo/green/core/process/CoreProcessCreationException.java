package com.callazo.green.core.process;

import com.callazo.green.common.CJException;

/**
 * The command exists but no process could be made of it (it may not be run from here, the user
 * lacks its privilege, or its class cannot be instantiated).
 */
public class CoreProcessCreationException extends CJException {
    public CoreProcessCreationException(String message) {
        super(message);
    }

    public CoreProcessCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
