package com.callazo.green.common.foundation.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes named entries into a compressed archive (a zip archive) on the given stream. Entry paths
 * use '/' as separator. close() finishes the archive; the stream itself is left to the caller.
 */
public class CompressedArchiveDataOutputter implements DataOutputter {
    private final ZipOutputStream zip;

    public CompressedArchiveDataOutputter(OutputStream outputStream) {
        zip = new ZipOutputStream(outputStream);
    }

    public void writeEntry(String entryPath, byte[] data) throws IOException {
        String path = entryPath.replace('\\', '/');
        while (path.startsWith("/"))
            path = path.substring(1);
        zip.putNextEntry(new ZipEntry(path));
        zip.write(data);
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.finish();
        zip.flush();
    }
}
