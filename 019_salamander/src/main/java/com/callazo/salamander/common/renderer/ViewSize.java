/*
 * View size names whose reference strings equal the constant names, so toString and getViewSize
 * round-trip.
 */
package com.callazo.salamander.common.renderer;

public enum ViewSize {

    small("small"),
    large("large"),
    custom("custom");

    ViewSize(String s) {
        this.referenceName = s;
    }
    private String referenceName;

    public String toString() {
        return referenceName;
    }

    /**
     * valueOf matches constant names exactly: "large" gives large, while "Large" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static ViewSize getViewSize(String referenceName) {
        return valueOf(referenceName);
    }

}
