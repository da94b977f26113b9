package com.callazo.salamander.foundation.project;

/**
 * A file attached to an equipment definition in a library (for example a data sheet).
 */
public class Attachment {
    private final String name;
    private final String description;
    private final byte[] data;

    public Attachment(String name, String description, byte[] data) {
        this.name = name;
        this.description = description;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getData() {
        return data;
    }
}
