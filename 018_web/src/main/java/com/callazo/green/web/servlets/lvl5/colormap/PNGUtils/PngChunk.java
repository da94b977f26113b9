package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * One chunk of a PNG file: its type, and its data once read. The length and CRC read from the
 * file are kept; the CRC written back is computed from the (possibly changed) type and data.
 */
public class PngChunk {
    /** The four-letter chunk type, e.g. "IHDR". */
    String type;
    /** The chunk data; null until read. */
    byte[] data;
    private int originalLength;
    private int originalCrc;

    public String getType() {
        return type;
    }

    public boolean isType(String chunkType) {
        return chunkType.equals(type);
    }

    public byte[] getData() {
        return data;
    }

    public byte getData(int index) {
        return data[index];
    }

    public void setData(int index, byte value) {
        data[index] = value;
    }

    /** The data length given in the file. */
    public int getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(int originalLength) {
        this.originalLength = originalLength;
    }

    /** The CRC given in the file. */
    public int getOriginalCrc() {
        return originalCrc;
    }

    public void setOriginalCrc(int originalCrc) {
        this.originalCrc = originalCrc;
    }

    /** The length of the data held. */
    public int getLength() {
        return data.length;
    }

    /** The CRC-32 of the type and data held, as PNG stores it. */
    public int getCrc() {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        return (int) crc.getValue();
    }
}
