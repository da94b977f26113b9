package com.callazo.green.common.foundation.serialize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a compressed archive file (a zip archive, as CompressedArchiveDataOutputter
 * writes it) one at a time, when they are asked for; the file stays open until close().
 */
public class CompressedArchiveDataLazyInputter implements DataInputter {
    private final ZipFile zipFile;

    /** @throws IOException when the file can't be opened or is no compressed archive */
    public CompressedArchiveDataLazyInputter(File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    /** A stream over the entry, or null when there is no such entry (or it can't be read). */
    public EntryInputStreamInfo getInputStream(String entryPath) {
        ZipEntry entry = zipFile.getEntry(entryPath.replace('\\', '/'));
        if (entry == null || entry.isDirectory())
            return null;
        try {
            return new EntryInputStreamInfo(zipFile.getInputStream(entry), (int) entry.getSize());
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }

    public List<String> getEntryPaths() {
        List<String> paths = new ArrayList<String>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory())
                paths.add(entry.getName());
        }
        return paths;
    }

    /** Closes the archive; a failure to close is ignored. */
    public void close() {
        try {
            zipFile.close();
        } catch (IOException e) {
            // nothing more can be done with the file
        }
    }
}
