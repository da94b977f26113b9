package com.callazo.green.addonsupport.web.util;

/**
 * Tells, when asked, whether something an add-on shows has changed since it was last asked; the
 * web UI polls it to know when to rebuild its pages.
 */
public interface PolledChangeWatcher {
    /** Whether a change happened since the last call. */
    boolean hasChanged();

    /** Stops watching. */
    void close();
}
