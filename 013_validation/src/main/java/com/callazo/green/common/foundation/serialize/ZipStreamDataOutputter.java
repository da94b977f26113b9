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
     * Copies size bytes of the stream into the entry; the stream is left open.
     * @throws IOException when the stream ends before size bytes
     */
    public void writeEntry(String entryPath, InputStream inputStream, int size) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(entryPath));
        byte[] buffer = new byte[8192];
        int left = size;
        while (left > 0) {
            int count = inputStream.read(buffer, 0, Math.min(buffer.length, left));
            if (count < 0)
                throw new IOException("entry " + entryPath + " ends " + left + " bytes short");
            zipOutputStream.write(buffer, 0, count);
            left -= count;
        }
        zipOutputStream.closeEntry();
    }

    public void close() throws IOException {
        zipOutputStream.close();
    }
}
