package com.callazo.green.core.event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The system's event totals: records waiting for acknowledgement (critical and not) or for their
 * return to normal, and closed ones. The event sources keep them up to date.
 */
public class EventInfo {
    private static final EventInfo info = new EventInfo();

    private final AtomicInteger criticalAckPending = new AtomicInteger();
    private final AtomicInteger nonCriticalAckPending = new AtomicInteger();
    private final AtomicInteger returnPending = new AtomicInteger();
    private final AtomicInteger closed = new AtomicInteger();

    private EventInfo() {
    }

    public static EventInfo getInfo() {
        return info;
    }

    public int getCriticalAckPending() {
        return criticalAckPending.get();
    }

    public int getNonCriticalAckPending() {
        return nonCriticalAckPending.get();
    }

    public int getTotalAckPending() {
        return criticalAckPending.get() + nonCriticalAckPending.get();
    }

    public int getTotalReturnPending() {
        return returnPending.get();
    }

    public int getTotalClosed() {
        return closed.get();
    }
}
