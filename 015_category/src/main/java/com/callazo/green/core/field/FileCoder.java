/*
 * Writes a node's value into the buffer as exactly size octets, the layout chosen by the encoding:
 * text as ISO-8859-1 bytes, reals as IEEE float or double bits, and any other encoding as a
 * range-checked integer, signed only for SIGNED. A value that does not parse becomes a CJException
 * naming the node.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreNode;

import java.nio.charset.StandardCharsets;

/**
 * Writes a node's value as the octets it takes in a device file (see
 * com.callazo.green.core.access.AccessSpecifierImpl): size octets in the encoding given.
 */
public class FileCoder {
    private static final FileCoder CODER = new FileCoder();

    private FileCoder() {
    }

    public static FileCoder getCoder() {
        return CODER;
    }

    /**
     * @param byteOrder "little" for little endian numbers; big endian otherwise
     * @throws CJException when the value is no number of the encoding or does not fit size octets
     */
    public void writeFile(CoreNode node, ASNBuffer buffer, int size, Encoding encoding, String byteOrder) throws CJException {
        String value = node.getValueString().trim();
        Buffer.Endian endian = "little".equalsIgnoreCase(byteOrder) ? Buffer.Endian.Little : Buffer.Endian.Big;
        try {
            switch (encoding) {
                case TEXT: {
                    // copyOf pads with zero octets or cuts the text, so "ab" with size 4 writes
                    // two octets and then two zeros.
                    byte[] text = java.util.Arrays.copyOf(value.getBytes(StandardCharsets.ISO_8859_1), size);
                    buffer.writeBytes(text);
                    break;
                }
                case REAL:
                    if (size == 4)
                        buffer.writeBytesFromLong(Float.floatToIntBits(Float.parseFloat(value)) & 0xFFFFFFFFL, 4, endian);
                    else if (size == 8)
                        buffer.writeBytesFromLong(Double.doubleToLongBits(Double.parseDouble(value)), 8, endian);
                    else
                        throw new CJException("A real number takes 4 or 8 octets, not " + size);
                    break;
                default: {
                    long n = Long.parseLong(value);
                    int bits = size * 8;
                    // With size 2, signed takes -32768 to 32767 and unsigned takes 0 to 65535.
                    // Size 8 skips the bound because a Java long shift by 64 wraps to a shift by
                    // 0.
                    boolean fits = encoding == Encoding.SIGNED
                            ? size >= 8 || n >= -(1L << (bits - 1)) && n < (1L << (bits - 1))
                            : n >= 0 && (size >= 8 || n < (1L << bits));
                    // A size of zero or less is refused even when the range test passes, as value
                    // 0 does at size 0.
                    if (size <= 0 || !fits)
                        throw new CJException(value + " does not fit " + size + " octets (" + encoding + ")");
                    buffer.writeBytesFromLong(n, size, endian);
                }
            }
        } catch (NumberFormatException e) {
            // This also catches values that fail to parse as reals.
            throw new CJException("\"" + value + "\" of " + node.getPath() + " is no " + encoding.name().toLowerCase() + " number");
        }
    }
}
