package com.callazo.green.common.ui.GIFUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a GIF file: GIFImage writes its header and palette, the rest goes through as bytes. */
public class GIFOutputStream extends FilterOutputStream {
    public GIFOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** A 16-bit little-endian number, as GIF stores them. */
    public void writeUnsignedShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
