package com.callazo.green.common.foundation.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a compressed archive (a zip archive, as CompressedArchiveDataOutputter writes it) from a
 * stream. The constructor reads every entry, so each entry may be asked for any number of times,
 * each time with a fresh stream; the given stream is left to the caller.
 */
public class CompressedArchiveDataInputter implements DataInputter {
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * @throws IOException when the stream can't be read or holds no compressed archive (a stream
     *                     with no entry at all is no archive)
     */
    public CompressedArchiveDataInputter(InputStream inputStream) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (!zipEntry.isDirectory())
                entries.put(zipEntry.getName(), DataIOUtility.readFully(zipInputStream));
        }
        if (entries.isEmpty())
            throw new IOException("Not a compressed archive, or an empty one");
    }

    public EntryInputStreamInfo getInputStream(String entryPath) {
        byte[] data = entries.get(entryPath.replace('\\', '/'));
        if (data == null)
            return null;
        return new EntryInputStreamInfo(new ByteArrayInputStream(data), data.length);
    }

    public List<String> getEntryPaths() {
        return new ArrayList<String>(entries.keySet());
    }

    /** Everything was read in the constructor: nothing is left open. */
    public void close() {
    }
}
