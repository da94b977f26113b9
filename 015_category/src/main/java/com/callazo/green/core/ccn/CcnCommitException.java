package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

import java.util.List;

/**
 * Changes to a CCN table could not all be written to the device; the list holds each failure.
 */
public class CcnCommitException extends CcnException {
    public CcnCommitException(String message, List<? extends CJException> exceptions) {
        super(message, exceptions);
    }
}
