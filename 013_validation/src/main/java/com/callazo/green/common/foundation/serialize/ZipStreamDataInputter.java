package com.callazo.green.common.foundation.serialize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.nio.file.Files;

/**
 * Reads a plain (unsigned) zip. The constructor reads and keeps every entry, so the source may be
 * closed or deleted right after.
 */
public class ZipStreamDataInputter implements DataInputter {
    private final ZipInputStream zipInputStream;
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * @throws java.io.UncheckedIOException when the stream can't be read (callers read buffers
     *         and files through it without a checked exception)
     */
    public ZipStreamDataInputter(ZipInputStream zipInputStream) {
        this.zipInputStream = zipInputStream;
        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory())
                    continue;
                entries.put(zipEntry.getName(), DataIOUtility.readFully(zipInputStream));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public ZipStreamDataInputter(InputStream inputStream) throws IOException {
        this(new ZipInputStream(inputStream));
    }

    /**
     * Reads the whole file and closes it.
     */
    public ZipStreamDataInputter(File file) throws IOException {
        this(new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))));
        zipInputStream.close();
    }

    public EntryInputStreamInfo getInputStream(String entryPath) {
        byte[] data = entries.get(entryPath);
        if (data == null)
            return null;
        return new EntryInputStreamInfo(new ByteArrayInputStream(data), data.length);
    }

    public List<String> getEntryPaths() {
        return Collections.unmodifiableList(new ArrayList<String>(entries.keySet()));
    }

    /** A plain zip holds no encrypted entries. */
    public boolean hasEncryptedEntries() {
        return false;
    }

    public void close() throws IOException {
        zipInputStream.close();
    }
}
