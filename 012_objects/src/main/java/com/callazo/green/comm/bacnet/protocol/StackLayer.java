package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.StackListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A protocol layer that tells registered listeners of its events.
 */
public class StackLayer {
    private final List<StackListener> listeners = new CopyOnWriteArrayList<>();

    public void registerStackListener(StackListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /** Removes the listener; null or an unknown listener is ignored. */
    public void unregisterStackListener(StackListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    public void fireStackEvent(int type, Object argument) {
        for (StackListener l : listeners) {
            try {
                l.stackEvent(type, argument);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
