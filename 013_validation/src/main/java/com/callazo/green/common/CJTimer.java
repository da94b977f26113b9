package com.callazo.green.common;

/**
 * A time limit for waiting on a monitor. It starts when it is made.
 */
public class CJTimer {
    private final long end;
    /** When the timer was made or last cleared, for elapsed. */
    private long start = System.currentTimeMillis();

    /** @param millis how long from now the limit is */
    public CJTimer(long millis) {
        end = System.currentTimeMillis() + millis;
    }

    /** A timer without a limit, to measure how long something takes (see elapsed). */
    public CJTimer() {
        end = Long.MAX_VALUE;
    }

    /** Starts measuring again from now. */
    public void clear() {
        start = System.currentTimeMillis();
    }

    /** The time since the timer was made or last cleared, in ms. */
    public long elapsed() {
        return elapsed(java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The time since the timer was made or last cleared, in the unit. */
    public long elapsed(java.util.concurrent.TimeUnit unit) {
        return unit.convert(System.currentTimeMillis() - start, java.util.concurrent.TimeUnit.MILLISECONDS);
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
