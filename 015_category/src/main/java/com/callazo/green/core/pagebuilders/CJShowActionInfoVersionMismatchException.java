package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * A page file was made for another version of its action information than the server reads.
 */
public class CJShowActionInfoVersionMismatchException extends CJException {
    public CJShowActionInfoVersionMismatchException(int errorNumber, String message) {
        super(errorNumber, message);
    }
}
