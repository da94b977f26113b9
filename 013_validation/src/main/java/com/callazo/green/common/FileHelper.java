package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File name and stream helpers.
 */
public class FileHelper {
    private FileHelper() {
    }

    /** "app.war" gives "app"; a name without a dot is returned unchanged. */
    public static String getFileNameMinusExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static InputStream getStreamFromFile(File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /** The whole content of the file. */
    public static byte[] getFileContentsAsByteArray(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    public static void closeQuiet(Closeable closeable) {
        CJFileUtils.closeQuiet(closeable);
    }
}
