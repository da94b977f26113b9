package com.callazo.green.web.timemachine;

import com.callazo.green.core.data.CoreDataSession;

/**
 * The time a user session's pages show (the time-lapse view): while active, pages show recorded
 * values of a past time instead of live ones. Listeners hear of its changes; the data sessions of
 * the session's pages are set up on it and released from it.
 */
public interface Timeline {

    void register(TimelineListener listener);

    void unregister(TimelineListener listener);

    boolean isActivate();

    void setupSession(CoreDataSession session);

    void releaseSession(CoreDataSession session);
}
