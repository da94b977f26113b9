package com.callazo.green.comm;

/**
 * A request that the peer did not answer (within the timeout and retries).
 */
public class CommNoResponseException extends CommException {
    public CommNoResponseException(String message) {
        super(message, 255);
    }
}
