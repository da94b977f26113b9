package com.callazo.green.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * File helpers: quiet closing, deleting trees and summing file sizes.
 */
public class CJFileUtils {
    private CJFileUtils() {
    }

    /** The file of the name in the folder, canonical where the file system can tell it, else absolute. */
    public static File canonicalize(File directory, String name) {
        File file = new File(directory, name);
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static void closeQuiet(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes a file or a directory with all its content. A missing file is no error.
     * @throws IOException when something could not be deleted
     */
    public static void delete(File file) throws IOException {
        if (file == null || !file.exists())
            return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        if (!file.delete() && file.exists())
            throw new IOException("Cannot delete " + file);
    }

    /**
     * Deletes each file or directory; what cannot be deleted now (for example a jar still open)
     * is marked to be deleted when the JVM exits.
     */
    public static void deleteWithDeleteOnExitFallback(File... files) {
        for (File file : files) {
            if (file == null)
                continue;
            try {
                delete(file);
            } catch (IOException e) {
                markDeleteOnExit(file);
            }
        }
    }

    private static void markDeleteOnExit(File file) {
        if (!file.exists())
            return;
        // Registered parent first: deleteOnExit runs in reverse order, so children go first.
        file.deleteOnExit();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                markDeleteOnExit(child);
        }
    }

    /**
     * Sums the sizes of the files below dirPath whose names match the regular expression.
     * @param recursive whether subdirectories are searched
     * @param includeHidden whether hidden files count
     * @return the size in bytes; 0 for a missing directory
     */
    public static long sizeInBytes(String dirPath, String nameRegex, boolean recursive, boolean includeHidden) {
        return sizeInBytes(new File(dirPath), Pattern.compile(nameRegex), recursive, includeHidden);
    }

    private static long sizeInBytes(File dir, Pattern pattern, boolean recursive, boolean includeHidden) {
        long total = 0;
        File[] children = dir.listFiles();
        if (children == null)
            return 0;
        for (File child : children) {
            if (!includeHidden && child.isHidden())
                continue;
            if (child.isDirectory()) {
                if (recursive)
                    total += sizeInBytes(child, pattern, true, includeHidden);
            } else if (pattern.matcher(child.getName()).matches()) {
                total += child.length();
            }
        }
        return total;
    }

    /** A new empty directory in the parent directory, its name starting with the prefix. */
    public static File createTempDirectory(File parent, String prefix) throws IOException {
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create directory " + parent);
        return java.nio.file.Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    /** Copies a file (see FileHelper.fileCopy). */
    public static void fileCopy(File source, File destination, boolean overwrite, boolean preserveLastModified) throws IOException {
        FileHelper.fileCopy(source, destination, overwrite, preserveLastModified);
    }

    /**
     * Deletes a directory with all its content. Nothing is thrown; false tells that something
     * could not be deleted.
     */
    public static boolean deleteDirectory(File directory) {
        try {
            delete(directory);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
