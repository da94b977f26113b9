package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Work on the CCN network failed. It may carry the failures of the single steps it was made of.
 */
public class CcnException extends CJException {
    private final List<CJException> exceptions;

    public CcnException(String message) {
        this(message, Collections.<CJException>emptyList());
    }

    public CcnException(String message, List<? extends CJException> exceptions) {
        super(message);
        this.exceptions = new ArrayList<CJException>(exceptions);
    }

    /** The failures of the single steps; empty when there are none. */
    public List<CJException> getExceptionList() {
        return Collections.unmodifiableList(exceptions);
    }

    /** The CCN protocol is a licensed feature (Feature.CcnProtocol); without it nothing is done on CCN. */
    static void checkLicensed() throws CcnException {
        if (!com.callazo.green.common.Feature.CcnProtocol.isSupported())
            throw new CcnException("The CCN protocol is not licensed");
    }
}
