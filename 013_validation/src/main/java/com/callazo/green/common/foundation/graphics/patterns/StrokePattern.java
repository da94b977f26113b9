package com.callazo.green.common.foundation.graphics.patterns;

/**
 * A line pattern figures are drawn with, known by its key (as files and the property editors
 * name it).
 */
public class StrokePattern {

    private final String key;

    public StrokePattern(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return key;
    }
}
