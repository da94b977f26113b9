package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Knows where a program's resources (texts, images) are found: folders inside the compressed
 * archives (libraries) loaded so far, in the order they were added.
 */
public class ResourceLord {
    /** Archive to the folder inside it that holds resources. */
    private final Map<File, String> archiveResources = new LinkedHashMap<File, String>();

    /**
     * Adds the resources kept under a folder of a compressed archive; adding the archive again
     * replaces its folder.
     */
    public synchronized void addCompressedArchiveResource(File archive, String folder) {
        archiveResources.put(archive.getAbsoluteFile(), folder);
    }
}
