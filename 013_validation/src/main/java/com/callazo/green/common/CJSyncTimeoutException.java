package com.callazo.green.common;

/**
 * What was waited for did not come within the time allowed.
 */
public class CJSyncTimeoutException extends CJException {
    public CJSyncTimeoutException(String message) {
        super(message);
    }
}
