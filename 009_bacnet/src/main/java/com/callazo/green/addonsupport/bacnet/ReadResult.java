package com.callazo.green.addonsupport.bacnet;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending result of an asynchronous read.
 */
public interface ReadResult<P> {
    boolean isDone();

    /**
     * Waits for the value. A failed read throws its BACnetException; a failure of the network
     * below (an unchecked CommException, e.g. no answer) is thrown as it is.
     */
    P get() throws InterruptedException, BACnetException;

    P get(long timeout, TimeUnit unit) throws InterruptedException, BACnetException, TimeoutException;

    /** Calls the handler once the read is done (at once if it is done already). */
    void whenDone(ReadResultHandler<P> handler);
}
