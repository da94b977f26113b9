package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows where a program's resources (texts, images) are found: folders inside the compressed
 * archives (libraries) loaded so far, in the order they were added.
 */
public class ResourceLord implements ResourceLookup {
    /** Archive to the folder inside it that holds resources. */
    private final Map<File, String> archiveResources = new LinkedHashMap<File, String>();
    /** Folders of resources on disk, in the order they were added. */
    private final List<File> resourceDirectories = new ArrayList<File>();
    private final LanguagePackFontLord languagePackFontLord = new LanguagePackFontLord();

    /**
     * Adds the resources kept under a folder of a compressed archive; adding the archive again
     * replaces its folder.
     */
    public synchronized void addCompressedArchiveResource(File archive, String folder) {
        archiveResources.put(archive.getAbsoluteFile(), folder);
    }

    /** Adds a folder of resources on disk; adding it again changes nothing. */
    public synchronized void addResourceDirectory(File directory) {
        if (!resourceDirectories.contains(directory.getAbsoluteFile()))
            resourceDirectories.add(directory.getAbsoluteFile());
    }

    /**
     * Readies the lord once its folders are added. Resources are looked up in the folders and
     * archives when asked for, so there is nothing to read ahead.
     */
    public void initialize() {
    }

    /** @return the fonts of the installed language packs. */
    public LanguagePackFontLord getLanguagePackFontLord() {
        return languagePackFontLord;
    }
}
