package com.callazo.green.common.ui;

/**
 * How a scrolled view places a rectangle it brings into view while a window covers part of it.
 */
public class ScrollUtility {
    /** Centre the rectangle where the covering window is not, above or below it if it can. */
    public static final int PREFER_ABOVE_OR_BELOW_METHOD = 1;

    private ScrollUtility() {
    }
}
