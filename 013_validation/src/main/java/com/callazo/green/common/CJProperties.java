package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties that know the file they were read from and give access to their defaults, so a
 * chain of settings (a file over another file over the system properties) can be walked layer by
 * layer.
 */
public class CJProperties extends Properties {
    private File sourceFile;

    public CJProperties() {
    }

    public CJProperties(Properties defaults) {
        super(defaults);
    }

    /** The file these properties were read from; null when they come from no file. */
    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /** Reads the properties of the file, which becomes their source file. */
    public void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
        sourceFile = file;
    }

    /** The properties looked up when a name is not set here; null when there are none. */
    public Properties getDefaults() {
        return defaults;
    }
}
