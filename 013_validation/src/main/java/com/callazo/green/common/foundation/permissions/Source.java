package com.callazo.green.common.foundation.permissions;

/**
 * Something a permissions marker is read from (a program opened from a file, a device or a buffer).
 */
public interface Source {
    enum SourceType {
        File,
        Device,
        Buffer,
    }

    SourceType getSourceType();
}
