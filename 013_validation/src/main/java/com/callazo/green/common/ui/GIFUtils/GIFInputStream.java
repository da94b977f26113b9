package com.callazo.green.common.ui.GIFUtils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GIF file: its header and logical screen descriptor through GIFImage, the rest of the
 * file as plain bytes.
 */
public class GIFInputStream extends FilterInputStream {
    public GIFInputStream(InputStream in) {
        super(in);
    }

    /** One byte; EOFException at the end of the file. */
    public int readUnsignedByte() throws IOException {
        int b = read();
        if (b < 0)
            throw new EOFException("Unexpected end of the GIF file");
        return b;
    }

    /** A 16-bit little-endian number, as GIF stores them. */
    public int readUnsignedShort() throws IOException {
        int low = readUnsignedByte();
        return low | (readUnsignedByte() << 8);
    }

    /** Fills the buffer; EOFException when the file ends first. */
    public void readFully(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = read(buffer, done, buffer.length - done);
            if (n < 0)
                throw new EOFException("Unexpected end of the GIF file");
            done += n;
        }
    }
}
