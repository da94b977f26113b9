package com.callazo.green.core.data;

/**
 * Told before and after each set of changes is delivered to the watchers of its context (see
 * ChangeWatchContext.addChangeSetWatcher).
 */
public interface ChangeSetWatcher {
    void preChanges();

    void postChanges();
}
