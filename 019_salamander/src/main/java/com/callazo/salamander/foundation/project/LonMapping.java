/*
 * Pairs a LON mapping file's name with its raw bytes; both are set once in the constructor and
 * only read afterward.
 */
package com.callazo.salamander.foundation.project;

/**
 * A LON mapping file of an equipment definition.
 */
public class LonMapping {
    private final String fileName;
    private final byte[] data;

    public LonMapping(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
