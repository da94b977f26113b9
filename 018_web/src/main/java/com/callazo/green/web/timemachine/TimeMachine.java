package com.callazo.green.web.timemachine;

import com.callazo.green.core.data.CoreDataSession;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The timeline of a user session. Nothing in the server starts the time-lapse view, so it stays
 * inactive: pages show live values and the data sessions set up on it are left as they are.
 */
public class TimeMachine implements Timeline {

    private final Set<TimelineListener> listeners = new CopyOnWriteArraySet<TimelineListener>();

    @Override
    public void register(TimelineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(TimelineListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isActivate() {
        return false;
    }

    @Override
    public void setupSession(CoreDataSession session) {
        // live values: nothing to set
    }

    @Override
    public void releaseSession(CoreDataSession session) {
        // live values: nothing to undo
    }
}
