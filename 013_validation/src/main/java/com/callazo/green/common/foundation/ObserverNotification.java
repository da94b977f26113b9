package com.callazo.green.common.foundation;

/**
 * What an ObservableOverlord tells each of its observers.
 */
public interface ObserverNotification {
    /** Tells one observer; the overlord calls it once per observer. */
    void notify(Object observer);
}
