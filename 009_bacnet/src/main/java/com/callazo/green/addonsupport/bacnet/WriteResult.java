package com.callazo.green.addonsupport.bacnet;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending result of an asynchronous write.
 */
public interface WriteResult<P> {
    boolean isDone();

    /**
     * Waits for the write and returns the value written. A failed write throws its exception: a
     * BACnetException, or an unchecked CommException of the network below (such as the device's
     * error answer).
     */
    P check() throws InterruptedException, BACnetException;

    P check(long timeout, TimeUnit unit) throws InterruptedException, BACnetException, TimeoutException;

    void whenDone(WriteResultHandler<P> handler);
}
