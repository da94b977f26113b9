package com.callazo.green.common.ui.GIFUtils;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A GIF image's header, logical screen descriptor and global color table (its palette), read from
 * a GIFInputStream. Palette entries can be looked up and changed; fastWrite then writes the image
 * with the changed palette and copies the image data unchanged from the input. The image data is
 * only decoded by a full read, which this class does not do.
 */
public class GIFImage {
    private final String signature;
    private final int width;
    private final int height;
    private final int packedFields;
    private final int backgroundIndex;
    private final int aspectRatio;
    /** The global color table, 3 bytes (red, green, blue) per entry; empty without one. */
    private final byte[] palette;

    /**
     * Reads the header, screen descriptor and global color table from the stream, which is left at
     * the first block after them.
     * @param decode whether the image data should be decoded as well; only false is supported
     */
    public GIFImage(GIFInputStream in, boolean decode) throws IOException {
        if (decode)
            throw new UnsupportedOperationException("Decoding GIF image data is not supported");
        byte[] header = new byte[6];
        in.readFully(header);
        signature = new String(header, StandardCharsets.US_ASCII);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a"))
            throw new IOException("Not a GIF file");
        width = in.readUnsignedShort();
        height = in.readUnsignedShort();
        packedFields = in.readUnsignedByte();
        backgroundIndex = in.readUnsignedByte();
        aspectRatio = in.readUnsignedByte();
        // bit 7: a global color table follows; bits 0-2: its size is 2^(n+1) entries
        palette = new byte[(packedFields & 0x80) != 0 ? 3 * (2 << (packedFields & 0x07)) : 0];
        in.readFully(palette);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The number of entries in the global color table. */
    public int getColorCount() {
        return palette.length / 3;
    }

    public Color getColorAtIndex(int index) {
        return new Color(palette[3 * index] & 0xff, palette[3 * index + 1] & 0xff, palette[3 * index + 2] & 0xff);
    }

    /** The lowest palette index holding the color (alpha is ignored), or -1 when none does. */
    public int getIndexOfColor(Color color) {
        int rgb = color.getRGB() & 0xffffff;
        for (int i = 0; i < getColorCount(); i++) {
            if ((getColorAtIndex(i).getRGB() & 0xffffff) == rgb)
                return i;
        }
        return -1;
    }

    /** Changes one palette entry; an index outside the palette is an IndexOutOfBoundsException. */
    public void setColorAtIndex(int index, Color color) {
        if (index < 0 || index >= getColorCount())
            throw new IndexOutOfBoundsException("No palette entry " + index + " in a palette of " + getColorCount());
        palette[3 * index] = (byte) color.getRed();
        palette[3 * index + 1] = (byte) color.getGreen();
        palette[3 * index + 2] = (byte) color.getBlue();
    }

    /**
     * Writes the header, screen descriptor and (changed) palette, then copies the rest of the
     * input stream (the image blocks) unchanged.
     */
    public void fastWrite(GIFOutputStream out, GIFInputStream in) throws IOException {
        out.write(signature.getBytes(StandardCharsets.US_ASCII));
        out.writeUnsignedShort(width);
        out.writeUnsignedShort(height);
        out.write(packedFields);
        out.write(backgroundIndex);
        out.write(aspectRatio);
        out.write(palette);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        out.flush();
    }
}
