package com.callazo.salamander.common;

/**
 * What a window offers to the panels shown in it.
 */
public interface FrameActions {

    /** Closes the window. */
    public void close();
}
