package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreHWDevice;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads of source files (control programs) from devices: the devices listed here are being
 * uploaded from.
 */
public class SourceFileUploader {
    private static final Set<String> uploading = ConcurrentHashMap.newKeySet();

    private SourceFileUploader() {
    }

    public static boolean isUploading(CoreHWDevice device) {
        return uploading.contains(device.getPath());
    }
}
