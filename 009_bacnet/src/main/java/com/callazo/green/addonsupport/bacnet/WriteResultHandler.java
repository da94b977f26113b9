package com.callazo.green.addonsupport.bacnet;

/**
 * Told once when a write result is done.
 */
public interface WriteResultHandler<P> {
    void handleDone(WriteResult<P> result);
}
