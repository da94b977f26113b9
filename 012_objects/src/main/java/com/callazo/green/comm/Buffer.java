package com.callazo.green.comm;

import java.util.Arrays;

/**
 * A growable byte buffer with a write end and a read position.
 */
public class Buffer {
    public enum Endian { Big, Little }

    protected byte[] data;
    protected int length;
    protected int readPos;

    public Buffer(int capacity) {
        data = new byte[Math.max(capacity, 1)];
    }

    /** A buffer holding the given bytes, ready to be read from the start. */
    public Buffer(byte[] bytes, int offset, int len) {
        data = Arrays.copyOfRange(bytes, offset, offset + len);
        length = len;
    }

    protected void ensure(int more) {
        if (length + more > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + more));
    }

    public void writeByte(int b) {
        ensure(1);
        data[length++] = (byte) b;
    }

    public void writeBytes(byte[] bytes, int offset, int len) {
        ensure(len);
        System.arraycopy(bytes, offset, data, length, len);
        length += len;
    }

    public void writeBytes(byte[] bytes) {
        writeBytes(bytes, 0, bytes.length);
    }

    /** Writes the low count bytes of value. */
    public void writeBytesFromLong(long value, int count, Endian endian) {
        for (int i = 0; i < count; i++) {
            int shift = endian == Endian.Big ? (count - 1 - i) * 8 : i * 8;
            writeByte((int) (value >> shift));
        }
    }

    public boolean hasMore() {
        return readPos < length;
    }

    public int remaining() {
        return length - readPos;
    }

    protected void need(int count) throws CommException {
        if (readPos + count > length)
            throw new CommException("Buffer underflow: " + count + " bytes wanted, " + remaining() + " left", 255);
    }

    /** Reads one byte, 0 to 255. */
    public int readByte() throws CommException {
        need(1);
        return data[readPos++] & 0xFF;
    }

    public int peekByte() throws CommException {
        need(1);
        return data[readPos] & 0xFF;
    }

    public byte[] readBytes(int count) throws CommException {
        need(count);
        byte[] b = Arrays.copyOfRange(data, readPos, readPos + count);
        readPos += count;
        return b;
    }

    /** Reads count bytes as a two's complement number. */
    /** The value of its low size octets read as a signed number of that many octets. */
    public static long signExtendBytes(long value, int size) {
        if (size <= 0 || size >= 8)
            return value;
        int shift = 64 - size * 8;
        return (value << shift) >> shift;
    }

    public long readSignedBytesIntoLong(int count, Endian endian) throws CommException {
        byte[] b = readBytes(count);
        long value = 0;
        for (int i = 0; i < count; i++) {
            int idx = endian == Endian.Big ? i : count - 1 - i;
            value = (value << 8) | (b[idx] & 0xFF);
        }
        int bits = count * 8;
        if (bits < 64 && count > 0 && (value & (1L << (bits - 1))) != 0)
            value |= -1L << bits;
        return value;
    }

    /** count octets as an unsigned number in the byte order given. */
    public long readUnsBytesIntoLong(int count, Endian endian) throws CommException {
        byte[] b = readBytes(count);
        long value = 0;
        for (int i = 0; i < count; i++)
            value = (value << 8) | (b[endian == Endian.Big ? i : count - 1 - i] & 0xFF);
        return value;
    }

    public void skip(int count) throws CommException {
        need(count);
        readPos += count;
    }

    /** A copy of the bytes written. */
    public byte[] getData() {
        return Arrays.copyOf(data, length);
    }

    public int getLength() {
        return length;
    }

    public int getReadPosition() {
        return readPos;
    }

    public void setReadPosition(int pos) {
        readPos = pos;
    }

    /** Empties the buffer. */
    public void reset() {
        length = 0;
        readPos = 0;
    }
}
