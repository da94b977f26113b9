package com.callazo.logicbuilder.foundation.resources;

/**
 * A resource of a program: its bytes, kept under its name, with the name of the file it came
 * from and its kind (see ResourceTypeConstants).
 */
public class Resource {
    private final String name;
    private final byte[] buffer;
    private final String originalFileName;
    private final int resourceType;

    public Resource(String name, byte[] buffer, String originalFileName, int resourceType) {
        this.name = name;
        this.buffer = buffer.clone();
        this.originalFileName = originalFileName;
        this.resourceType = resourceType;
    }

    public String getName() {
        return name;
    }

    /** @return a copy of the bytes. */
    public byte[] getBuffer() {
        return buffer.clone();
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public int getResourceType() {
        return resourceType;
    }
}
