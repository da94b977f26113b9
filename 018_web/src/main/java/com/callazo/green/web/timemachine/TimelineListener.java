package com.callazo.green.web.timemachine;

/**
 * Told when a timeline's time, its range or its active state changes.
 */
public interface TimelineListener {

    void timeChanged(Timeline timeline);

    void rangeChanged(Timeline timeline);

    void activeStateChanged(Timeline timeline);
}
