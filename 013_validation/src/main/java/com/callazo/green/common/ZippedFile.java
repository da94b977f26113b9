package com.callazo.green.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to the entries of a zip archive (a WAR or an add-on file).
 */
public class ZippedFile implements java.io.Closeable {
    private final ZipFile zip;

    /** Opens the zip file at this path. */
    public ZippedFile(String path) throws IOException {
        this(new File(path));
    }

    public ZippedFile(File file) throws IOException {
        zip = new ZipFile(file);
    }

    /**
     * Returns the entry's content. The bytes are read at once, so the stream stays usable after
     * close.
     * @throws FileNotFoundException when the archive has no such entry
     */
    public InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null)
            throw new FileNotFoundException(entryName + " not found in " + zip.getName());
        try (InputStream in = zip.getInputStream(entry)) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    public void close() throws IOException {
        zip.close();
    }
}
