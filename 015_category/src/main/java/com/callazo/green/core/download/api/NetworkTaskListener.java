package com.callazo.green.core.download.api;

/**
 * Told each time a task a controller follows changes.
 */
public interface NetworkTaskListener {
    void update(NetworkTask task);
}
