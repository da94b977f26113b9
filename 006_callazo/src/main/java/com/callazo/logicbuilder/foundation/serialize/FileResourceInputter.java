package com.callazo.logicbuilder.foundation.serialize;

import java.io.File;

/**
 * Resources read from the folder the program's file is in.
 */
public class FileResourceInputter implements ResourceInputter {
    private final File directory;

    public FileResourceInputter(File directory) {
        this.directory = directory;
    }
}
