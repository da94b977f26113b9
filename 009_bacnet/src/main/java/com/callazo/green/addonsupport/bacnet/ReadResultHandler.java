package com.callazo.green.addonsupport.bacnet;

/**
 * Told once when a read result is done.
 */
public interface ReadResultHandler<P> {
    void handleDone(ReadResult<P> result);
}
