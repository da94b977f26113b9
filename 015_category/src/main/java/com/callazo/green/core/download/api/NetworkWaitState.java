package com.callazo.green.core.download.api;

/**
 * Where a network task is: made (initial), waiting in the queue (pending), held back (suspended),
 * running (active), failed (failure) or finished (done).
 */
public enum NetworkWaitState {
    initial, pending, suspended, active, failure, done;

    /** Whether the task runs. */
    public boolean isActive() {
        return this == active;
    }

    /** Whether the task ended failing. */
    public boolean isFailure() {
        return this == failure;
    }

    /** Whether the task is in no queue: not yet queued, or ended well (a failed task stays until it is cleared). */
    public boolean isUnqueued() {
        return this == initial || this == done;
    }

    /** Whether the task waits in the queue to run or runs. */
    public boolean isActivelyQueued() {
        return this == pending || this == active;
    }
}
