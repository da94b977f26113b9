package com.callazo.green.core.process;

import com.callazo.green.common.CJException;

/**
 * No command of the name given to CoreProcess.exec exists.
 */
public class CoreProcessNotFoundException extends CJException {
    public CoreProcessNotFoundException(String message) {
        super(message);
    }
}
