package com.callazo.green.common.foundation.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes entries to a plain (unsigned) zip, as ZipStreamDataInputter reads them. Closing it closes
 * the zip stream.
 */
public class ZipStreamDataOutputter implements DataOutputter {
    private final ZipOutputStream zipOutputStream;

    public ZipStreamDataOutputter(ZipOutputStream zipOutputStream) {
        this.zipOutputStream = zipOutputStream;
    }

    public void writeEntry(String entryPath, byte[] data) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(entryPath));
        zipOutputStream.write(data);
        zipOutputStream.closeEntry();
    }

    /**
     * Copies the stream to its end into the entry; the stream is left open. The size is the length
     * of the source the caller knows: a stream that converts as it reads (line ends of a text log)
     * may give more bytes, and all of them are written.
     * @throws IOException when the stream ends before size bytes
     */
    public void writeEntry(String entryPath, InputStream inputStream, int size) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(entryPath));
        byte[] buffer = new byte[8192];
        long written = 0;
        int count;
        while ((count = inputStream.read(buffer, 0, buffer.length)) >= 0) {
            zipOutputStream.write(buffer, 0, count);
            written += count;
        }
        if (written < size)
            throw new IOException("entry " + entryPath + " ends " + (size - written) + " bytes short");
        zipOutputStream.closeEntry();
    }

    public void close() throws IOException {
        zipOutputStream.close();
    }
}
