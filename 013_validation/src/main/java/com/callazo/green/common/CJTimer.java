package com.callazo.green.common;

/**
 * A time limit for waiting on a monitor. It starts when it is made.
 */
public class CJTimer {
    private final long end;

    /** @param millis how long from now the limit is */
    public CJTimer(long millis) {
        end = System.currentTimeMillis() + millis;
    }

    /**
     * Waits on the monitor (whose lock the caller holds) until it is notified or the limit is
     * reached.
     */
    public void waitUntilExpired(Object monitor) throws InterruptedException {
        long left = end - System.currentTimeMillis();
        if (left > 0)
            monitor.wait(left);
    }

    /** Whether the limit has been reached. */
    public boolean expired() {
        return System.currentTimeMillis() >= end;
    }
}
