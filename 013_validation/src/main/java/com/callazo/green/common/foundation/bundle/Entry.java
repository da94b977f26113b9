package com.callazo.green.common.foundation.bundle;

/**
 * Well-known entries of an equipment or view bundle, with their paths in the bundle's zip.
 */
public enum Entry {
    preview("preview.png");

    private final String path;

    Entry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
