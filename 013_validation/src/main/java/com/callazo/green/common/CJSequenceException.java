package com.callazo.green.common;

/**
 * A request came out of sequence (an old page, or one for a session already closed); it is expected and
 * not reported to the user.
 */
public class CJSequenceException extends CJRuntimeException {
    public CJSequenceException(String message) {
        super(message);
    }
}
