package com.callazo.green.common.foundation.graphics.patterns;

/**
 * A pattern figures are filled with, known by its key (as files and the property editors name
 * it).
 */
public class FillPattern {

    private final String key;

    public FillPattern(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return key;
    }
}
