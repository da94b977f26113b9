package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * A CCN device answered a request with a refusal (a negative acknowledgement): it has no such
 * table, block or variable, or does not take the value.
 */
public class NackException extends CJException {
    public NackException(String message) {
        super(message);
    }
}
