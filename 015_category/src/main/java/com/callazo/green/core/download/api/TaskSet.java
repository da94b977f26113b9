package com.callazo.green.core.download.api;

/**
 * What a download to a device carries: its memory (firmware and programs), its BBMD table, both,
 * parameters one way or the other, its schedules, or nothing.
 */
public enum TaskSet {
    NONE, MEMORY, BBMD, MEMORY_BBMD, PARAM_DOWN, PARAM_UP, SCHEDULES;

    /** Whether the set carries anything (is not NONE). */
    public boolean isAny() {
        return this != NONE;
    }

    /** Whether the set carries the device's memory (MEMORY or MEMORY_BBMD). */
    public boolean isMemory() {
        return this == MEMORY || this == MEMORY_BBMD;
    }

    /**
     * Whether the set goes to a device as a whole (its memory, its BBMD table) rather than to one
     * equipment of it (parameters, schedules).
     */
    public boolean isDeviceOnly() {
        return this == MEMORY || this == BBMD || this == MEMORY_BBMD;
    }
}
