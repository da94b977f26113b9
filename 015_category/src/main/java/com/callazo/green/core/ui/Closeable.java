package com.callazo.green.core.ui;

/**
 * Something a user session holds that must be closed when the session no longer needs it.
 */
public interface Closeable {
    void close();
}
