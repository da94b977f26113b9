package com.callazo.salamander.common.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files (not directories) whose name starts with a prefix, ignoring case.
 */
public class FileNameStartsWithFilter implements FileFilter {
    private final String prefix;

    public FileNameStartsWithFilter(String prefix) {
        this.prefix = prefix.toLowerCase();
    }

    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().startsWith(prefix);
    }
}
