package com.callazo.green.core.download.api;

/**
 * What a download to a device carries: its memory (firmware and programs), its BBMD table, both,
 * parameters one way or the other, its schedules, or nothing.
 */
public enum TaskSet {
    NONE, MEMORY, BBMD, MEMORY_BBMD, PARAM_DOWN, PARAM_UP, SCHEDULES
}
