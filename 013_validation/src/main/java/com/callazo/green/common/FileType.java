package com.callazo.green.common;

/**
 * Kinds of files the tools write, with their file name extensions (leading dot included).
 */
public enum FileType {
    EQUIPMENT(".equipment"),
    VIEW(".view"),
    BACVIEW(".bacview"),
    TOUCHVIEW(".touchview");

    private final String extension;

    FileType(String extension) {
        this.extension = extension;
    }

    public String extension() {
        return extension;
    }
}
