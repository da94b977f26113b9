package com.callazo.green.core.gcp;

/**
 * A device file of the server's own could not be made or kept (see SourceFileHelper).
 */
public class MpxException extends Exception {
    public MpxException(String message) {
        super(message);
    }

    public MpxException(String message, Throwable cause) {
        super(message, cause);
    }
}
