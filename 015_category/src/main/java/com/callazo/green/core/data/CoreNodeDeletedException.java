package com.callazo.green.core.data;

/**
 * A node was deleted while it was in use.
 */
public class CoreNodeDeletedException extends com.callazo.green.common.CJRuntimeException {
    public CoreNodeDeletedException(String message) {
        super(message);
    }
}
