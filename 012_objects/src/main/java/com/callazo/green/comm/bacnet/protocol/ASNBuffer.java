package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A buffer of BACnet ASN.1 encoded data (ANSI/ASHRAE 135 clause 20.2). Every encode and decode call
 * takes a tag: -1 means the application tag of the data type, 0 and up a context tag with that
 * number. Opening and closing tags exist only as context tags, so an open or close with tag -1
 * writes and reads nothing.
 */
public class ASNBuffer extends Buffer {
    public static final int TAG_NULL = 0;
    public static final int TAG_BOOLEAN = 1;
    public static final int TAG_UNSIGNED = 2;
    public static final int TAG_SIGNED = 3;
    public static final int TAG_REAL = 4;
    public static final int TAG_DOUBLE = 5;
    public static final int TAG_OCTET_STRING = 6;
    public static final int TAG_CHARACTER_STRING = 7;
    public static final int TAG_BIT_STRING = 8;
    public static final int TAG_ENUMERATED = 9;
    public static final int TAG_DATE = 10;
    public static final int TAG_TIME = 11;
    public static final int TAG_OBJECT_ID = 12;

    private static final int LVT_OPEN = 6;
    private static final int LVT_CLOSE = 7;

    // the tag last looked at by peekTag
    private int peekNumber;
    private boolean peekContext;
    private int peekLvt;
    private int peekLength;
    private int peekHeaderLength;

    public ASNBuffer(int capacity) {
        super(capacity);
    }

    public ASNBuffer(byte[] bytes) {
        super(bytes, 0, bytes.length);
    }

    public ASNBuffer(byte[] bytes, int offset, int len) {
        super(bytes, offset, len);
    }

    /* ---------------------------------------------------------------- tags, writing */

    private void writeTag(int number, boolean context, int lvt) {
        int first = (context ? 0x08 : 0) | (lvt & 0x07);
        if (number <= 14) {
            writeByte((number << 4) | first);
        } else {
            writeByte(0xF0 | first);
            writeByte(number);
        }
    }

    private void writeHeader(int ctx, int appTag, int len) {
        boolean context = ctx >= 0;
        int number = context ? ctx : appTag;
        if (len <= 4) {
            writeTag(number, context, len);
        } else {
            writeTag(number, context, 5);
            if (len <= 253) {
                writeByte(len);
            } else if (len <= 65535) {
                writeByte(254);
                writeBytesFromLong(len, 2, Endian.Big);
            } else {
                writeByte(255);
                writeBytesFromLong(len, 4, Endian.Big);
            }
        }
    }

    private void writeValue(int ctx, int appTag, byte[] content) {
        writeHeader(ctx, appTag, content.length);
        writeBytes(content);
    }

    public void encodeOpen(int ctx) {
        if (ctx >= 0)
            writeTag(ctx, true, LVT_OPEN);
    }

    public void encodeClose(int ctx) {
        if (ctx >= 0)
            writeTag(ctx, true, LVT_CLOSE);
    }

    public void encodeNull(int ctx) {
        writeHeader(ctx, TAG_NULL, 0);
    }

    public void encodeBoolean(int ctx, boolean value) {
        if (ctx < 0) {
            writeTag(TAG_BOOLEAN, false, value ? 1 : 0);
        } else {
            writeHeader(ctx, TAG_BOOLEAN, 1);
            writeByte(value ? 1 : 0);
        }
    }

    public void encodeUnsigned(int ctx, int value) {
        encodeUnsignedAsLong(ctx, value & 0xFFFFFFFFL);
    }

    public void encodeUnsignedAsLong(int ctx, long value) {
        writeValue(ctx, TAG_UNSIGNED, unsignedBytes(value));
    }

    public void encodeUnsignedAsBytes(int ctx, byte[] value) {
        writeValue(ctx, TAG_UNSIGNED, value.length == 0 ? new byte[1] : value);
    }

    public void encodeEnumerated(int ctx, int value) {
        encodeEnumeratedAsLong(ctx, value & 0xFFFFFFFFL);
    }

    public void encodeEnumeratedAsLong(int ctx, long value) {
        writeValue(ctx, TAG_ENUMERATED, unsignedBytes(value));
    }

    public void encodeEnumeratedAsBytes(int ctx, byte[] value) {
        writeValue(ctx, TAG_ENUMERATED, value.length == 0 ? new byte[1] : value);
    }

    public void encodeInteger(int ctx, int value) {
        encodeIntegerAsLong(ctx, value);
    }

    public void encodeIntegerAsLong(int ctx, long value) {
        writeValue(ctx, TAG_SIGNED, signedBytes(value));
    }

    public void encodeIntegerAsBytes(int ctx, byte[] value) {
        writeValue(ctx, TAG_SIGNED, value.length == 0 ? new byte[1] : value);
    }

    public void encodeReal(int ctx, float value) {
        writeHeader(ctx, TAG_REAL, 4);
        writeBytesFromLong(Float.floatToIntBits(value), 4, Endian.Big);
    }

    public void encodeDouble(int ctx, double value) {
        writeHeader(ctx, TAG_DOUBLE, 8);
        writeBytesFromLong(Double.doubleToLongBits(value), 8, Endian.Big);
    }

    public void encodeOctetString(int ctx, byte[] value, int len) {
        writeHeader(ctx, TAG_OCTET_STRING, len);
        writeBytes(value, 0, len);
    }

    /**
     * Character sets: 0 ANSI X3.4 (written as UTF-8, which it is a subset of), 4 ISO 10646 UCS-2,
     * 5 ISO 8859-1.
     */
    public void encodeCharacterString(int ctx, String value, byte encoding) throws CommException {
        byte[] chars = value.getBytes(charsetFor(encoding));
        writeHeader(ctx, TAG_CHARACTER_STRING, chars.length + 1);
        writeByte(encoding);
        writeBytes(chars);
    }

    private static Charset charsetFor(int encoding) throws CommException {
        switch (encoding) {
            case 0: return StandardCharsets.UTF_8;
            case 4: return StandardCharsets.UTF_16BE;
            case 5: return StandardCharsets.ISO_8859_1;
            default: throw new CommException("Unsupported character set " + encoding, 255);
        }
    }

    /** Bits are written first bit in the high-order bit of the first octet. */
    public void encodeBitString(int ctx, boolean[] bits) {
        int octets = (bits.length + 7) / 8;
        byte[] content = new byte[octets + 1];
        content[0] = (byte) (octets * 8 - bits.length);
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                content[1 + i / 8] |= (byte) (0x80 >> (i % 8));
        writeValue(ctx, TAG_BIT_STRING, content);
    }

    public void encodeDate(int ctx, byte[] date, int len) {
        writeHeader(ctx, TAG_DATE, len);
        writeBytes(date, 0, len);
    }

    public void encodeTime(int ctx, byte[] time, int len) {
        writeHeader(ctx, TAG_TIME, len);
        writeBytes(time, 0, len);
    }

    public void encodeObjectId(int ctx, int objid) {
        writeHeader(ctx, TAG_OBJECT_ID, 4);
        writeBytesFromLong(objid, 4, Endian.Big);
    }

    /** Copies the written content of another buffer into this one. */
    public void encodeBuffer(Buffer other) {
        byte[] b = other.getData();
        writeBytes(b);
    }

    static byte[] unsignedBytes(long value) {
        int n = 1;
        while (n < 8 && (value >>> (n * 8)) != 0)
            n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (value >>> ((n - 1 - i) * 8));
        return b;
    }

    static byte[] signedBytes(long value) {
        int n = 1;
        while (n < 8 && (value < -(1L << (n * 8 - 1)) || value >= (1L << (n * 8 - 1))))
            n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (value >> ((n - 1 - i) * 8));
        return b;
    }

    /* ---------------------------------------------------------------- tags, reading */

    /** Looks at the next tag without consuming it. */
    public void peekTag() throws CommException {
        int pos = readPos;
        if (pos >= length)
            throw new CommException("No more data to decode", 255);
        int first = data[pos++] & 0xFF;
        int number = first >> 4;
        if (number == 15) {
            if (pos >= length) throw new CommException("Truncated tag", 255);
            number = data[pos++] & 0xFF;
        }
        boolean context = (first & 0x08) != 0;
        int lvt = first & 0x07;
        int len = lvt;
        if (lvt == 5) {
            if (pos >= length) throw new CommException("Truncated tag", 255);
            len = data[pos++] & 0xFF;
            if (len == 254) {
                if (pos + 2 > length) throw new CommException("Truncated tag", 255);
                len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            } else if (len == 255) {
                if (pos + 4 > length) throw new CommException("Truncated tag", 255);
                len = (int) (((data[pos] & 0xFFL) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF));
                pos += 4;
            }
        }
        if (context && (lvt == LVT_OPEN || lvt == LVT_CLOSE))
            len = 0;
        else if (!context && number == TAG_BOOLEAN)
            len = 0; // the value is in the tag
        peekNumber = number;
        peekContext = context;
        peekLvt = lvt;
        peekLength = len;
        peekHeaderLength = pos - readPos;
    }

    /** The tag number of the tag last peeked. */
    public int getTagType() {
        return peekNumber;
    }

    public boolean isContextTag() {
        return peekContext;
    }

    /** The content length of the tag last peeked. */
    public int getTagLength() {
        return peekLength;
    }

    /** The context tag number of the next tag, -1 for an application tag. */
    public int getContext() throws CommException {
        peekTag();
        return peekContext ? peekNumber : -1;
    }

    private boolean isOpenOrClose() {
        return peekContext && (peekLvt == LVT_OPEN || peekLvt == LVT_CLOSE);
    }

    /** True when the next tag is a context tag (primitive or opening) with this number. */
    public boolean isContext(int ctx) throws CommException {
        if (!hasMore()) return false;
        peekTag();
        return peekContext && peekNumber == ctx && peekLvt != LVT_CLOSE;
    }

    /** True when the next tag is a closing tag with this number; -1 matches any closing tag. */
    public boolean isClose(int ctx) throws CommException {
        if (!hasMore()) return false;
        peekTag();
        return peekContext && peekLvt == LVT_CLOSE && (ctx < 0 || peekNumber == ctx);
    }

    public boolean isOpen(int ctx) throws CommException {
        if (!hasMore()) return false;
        peekTag();
        return peekContext && peekLvt == LVT_OPEN && (ctx < 0 || peekNumber == ctx);
    }

    public void decodeOpen(int ctx) throws CommException {
        if (ctx < 0) return;
        peekTag();
        if (!(peekContext && peekLvt == LVT_OPEN && peekNumber == ctx))
            throw new CommException("Expected opening tag " + ctx + ", found " + describePeek(), 255);
        readPos += peekHeaderLength;
    }

    public void decodeClose(int ctx) throws CommException {
        if (ctx < 0) return;
        peekTag();
        if (!(peekContext && peekLvt == LVT_CLOSE && peekNumber == ctx))
            throw new CommException("Expected closing tag " + ctx + ", found " + describePeek(), 255);
        readPos += peekHeaderLength;
    }

    private String describePeek() {
        if (isOpenOrClose())
            return (peekLvt == LVT_OPEN ? "opening" : "closing") + " tag " + peekNumber;
        return (peekContext ? "context tag " : "application tag ") + peekNumber;
    }

    /** Consumes the header of a value with the expected tag and returns its content length. */
    private int readHeader(int ctx, int appTag) throws CommException {
        peekTag();
        boolean ok = ctx >= 0 ? peekContext && peekNumber == ctx && !isOpenOrClose()
                              : !peekContext && peekNumber == appTag;
        if (!ok)
            throw new CommException("Expected " + (ctx >= 0 ? "context tag " + ctx : "application tag " + appTag)
                    + ", found " + describePeek(), 255);
        readPos += peekHeaderLength;
        need(peekLength);
        return peekLength;
    }

    private byte[] readContent(int ctx, int appTag) throws CommException {
        return readBytes(readHeader(ctx, appTag));
    }

    /**
     * Reads the header of an octet string and stops at its first content byte, so the content can
     * be read byte by byte. Returns the content length.
     */
    public int decodeOctetStringOpen(int ctx) throws CommException {
        return readHeader(ctx, TAG_OCTET_STRING);
    }

    /**
     * Encodes an octet string given as hex text, two digits an octet ("0A1B" or "0A 1B ");
     * whitespace is ignored.
     * @throws NumberFormatException when the text holds something else
     */
    public void encodeOctetStringFromString(int ctx, String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0)
            throw new NumberFormatException("Odd number of hex digits in \"" + hex + "\"");
        byte[] octets = new byte[digits.length() / 2];
        for (int i = 0; i < octets.length; i++)
            octets[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        encodeOctetString(ctx, octets, octets.length);
    }

    /** Encodes a bit string given as text, one '1' or '0' a bit, the first bit first. */
    public void encodeBitStringFromString(int ctx, String bits) {
        String text = bits.trim();
        boolean[] values = new boolean[text.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = text.charAt(i) == '1';
        encodeBitString(ctx, values);
    }

    /** Decodes a bit string as text, one '1' or '0' a bit, the first bit first. */
    public String decodeBitStringIntoString(int ctx) throws CommException {
        StringBuilder sb = new StringBuilder();
        for (boolean bit : decodeBitStringAsBoolArray(ctx))
            sb.append(bit ? '1' : '0');
        return sb.toString();
    }

    /** Skips the next encoding, a constructed one with everything up to its closing tag (see skipValue). */
    public void skipEncoding() throws CommException {
        skipValue();
    }

    /** The octets left to read. */
    public int getBufferSize() {
        return remaining();
    }

    /** Skips the next value, a constructed one with everything up to its closing tag. */
    public void skipValue() throws CommException {
        peekTag();
        if (peekContext && peekLvt == LVT_OPEN) {
            int ctx = peekNumber;
            readPos += peekHeaderLength;
            while (!isClose(ctx))
                skipValue();
            decodeClose(ctx);
        } else if (peekContext && peekLvt == LVT_CLOSE) {
            throw new CommException("Unexpected closing tag " + peekNumber, 255);
        } else {
            readPos += peekHeaderLength;
            skip(peekLength);
        }
    }

    public void decodeNull(int ctx) throws CommException {
        readContent(ctx, TAG_NULL);
    }

    public boolean decodeBoolean(int ctx) throws CommException {
        if (ctx < 0) {
            readHeader(-1, TAG_BOOLEAN);
            return peekLvt != 0;
        }
        byte[] b = readContent(ctx, TAG_BOOLEAN);
        if (b.length != 1)
            throw new CommException("A boolean has one octet, not " + b.length, 255);
        return b[0] != 0;
    }

    public byte[] decodeUnsignedAsByteArray(int ctx) throws CommException {
        return readContent(ctx, TAG_UNSIGNED);
    }

    public int decodeUnsigned(int ctx) throws CommException {
        return convertToInt(decodeUnsignedAsByteArray(ctx), false);
    }

    public long decodeUnsignedAsLong(int ctx) throws CommException {
        return convertToLong(decodeUnsignedAsByteArray(ctx), false);
    }

    public byte[] decodeEnumeratedAsByteArray(int ctx) throws CommException {
        return readContent(ctx, TAG_ENUMERATED);
    }

    public int decodeEnumerated(int ctx) throws CommException {
        return convertToInt(decodeEnumeratedAsByteArray(ctx), false);
    }

    public byte[] decodeIntegerAsByteArray(int ctx) throws CommException {
        return readContent(ctx, TAG_SIGNED);
    }

    public int decodeInteger(int ctx) throws CommException {
        return convertToInt(decodeIntegerAsByteArray(ctx), true);
    }

    public float decodeReal(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_REAL);
        if (b.length != 4)
            throw new CommException("A real has 4 octets, not " + b.length, 255);
        return Float.intBitsToFloat(convertToInt(b, false));
    }

    public double decodeDouble(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_DOUBLE);
        if (b.length != 8)
            throw new CommException("A double has 8 octets, not " + b.length, 255);
        return Double.longBitsToDouble(convertToLong(b, false));
    }

    public byte[] decodeOctetString(int ctx) throws CommException {
        return readContent(ctx, TAG_OCTET_STRING);
    }

    public String decodeCharacterString(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_CHARACTER_STRING);
        if (b.length == 0)
            throw new CommException("A character string needs its character set octet", 255);
        return new String(b, 1, b.length - 1, charsetFor(b[0] & 0xFF));
    }

    public boolean[] decodeBitStringAsBoolArray(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_BIT_STRING);
        if (b.length == 0)
            throw new CommException("A bit string needs its unused-bits octet", 255);
        int unused = b[0] & 0xFF;
        int count = (b.length - 1) * 8 - unused;
        if (unused > 7 || count < 0)
            throw new CommException("Bad bit string: " + unused + " unused bits", 255);
        boolean[] bits = new boolean[count];
        for (int i = 0; i < count; i++)
            bits[i] = (b[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        return bits;
    }

    public byte[] decodeDate(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_DATE);
        if (b.length != 4)
            throw new CommException("A date has 4 octets, not " + b.length, 255);
        return b;
    }

    public byte[] decodeTime(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_TIME);
        if (b.length != 4)
            throw new CommException("A time has 4 octets, not " + b.length, 255);
        return b;
    }

    /**
     * A BACnetDateTime: a date and a time with application tags, inside the opening and closing
     * tag ctx when ctx is 0 or up.
     */
    public com.callazo.green.common.CJTimeStamp decodeDateTime(int ctx) throws CommException {
        decodeOpen(ctx);
        com.callazo.green.common.CJDateContent date = new com.callazo.green.common.CJDateContent();
        date.fromASN(decodeDate(-1));
        com.callazo.green.common.CJTimeContent time = new com.callazo.green.common.CJTimeContent();
        time.fromASN(decodeTime(-1));
        decodeClose(ctx);
        return new com.callazo.green.common.CJTimeStamp(date, time);
    }

    public int decodeObjectId(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_OBJECT_ID);
        if (b.length != 4)
            throw new CommException("An object identifier has 4 octets, not " + b.length, 255);
        return convertToInt(b, false);
    }

    /**
     * Copies the content between the opening tag ctx (already read) and its closing tag, which is
     * read too, into a new buffer.
     */
    public ASNBuffer extractUntilClose(int ctx) throws CommException {
        int start = readPos;
        while (!isClose(ctx)) {
            if (!hasMore())
                throw new CommException("Missing closing tag " + ctx, 255);
            skipValue();
        }
        ASNBuffer inner = new ASNBuffer(data, start, readPos - start);
        decodeClose(ctx);
        return inner;
    }

    /** A bit string of the first count bits of bits (first bit in the high-order bit of the first octet). */
    public void encodeBitString(int ctx, byte[] bits, int count) {
        int octets = (count + 7) / 8;
        byte[] content = new byte[octets + 1];
        content[0] = (byte) (octets * 8 - count);
        for (int i = 0; i < octets && i < bits.length; i++)
            content[1 + i] = bits[i];
        if (octets > 0)
            content[octets] &= (byte) (0xFF << (content[0] & 0xFF));
        writeValue(ctx, TAG_BIT_STRING, content);
    }

    /** The octets of a bit string, without its unused-bits octet. */
    public byte[] decodeBitString(int ctx) throws CommException {
        byte[] b = readContent(ctx, TAG_BIT_STRING);
        if (b.length == 0)
            throw new CommException("A bit string needs its unused-bits octet", 255);
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    /** A bit string as a number: its first bit is bit 0 of the number, its second bit 1, ... */
    public long decodeBitStringAsLong(int ctx) throws CommException {
        boolean[] bits = decodeBitStringAsBoolArray(ctx);
        long value = 0;
        for (int i = 0; i < bits.length && i < 64; i++)
            if (bits[i])
                value |= 1L << i;
        return value;
    }

    /** A BACnetAddress: the network number (Unsigned16) and the MAC address (octet string). */
    public void encodeAddress(int ctx, BACnetAddress address) {
        if (ctx >= 0)
            encodeOpen(ctx);
        encodeUnsigned(-1, address.getNetwork());
        byte[] mac = address.getMacAddress() == null ? new byte[0] : address.getMacAddress();
        encodeOctetString(-1, mac, mac.length);
        if (ctx >= 0)
            encodeClose(ctx);
    }

    public BACnetAddress decodeAddress(int ctx) throws CommException {
        if (ctx >= 0)
            decodeOpen(ctx);
        int network = decodeUnsigned(-1);
        byte[] mac = decodeOctetString(-1);
        if (ctx >= 0)
            decodeClose(ctx);
        return new BACnetAddress(network, mac);
    }

    /**
     * The values left in the buffer as text (see BACnetDebug.tsValues); inside the opening and
     * closing tag ctx when ctx is 0 or up.
     */
    public String decodeAnyIntoString(int ctx) throws CommException {
        if (ctx < 0)
            return BACnetDebug.tsValues(this);
        return BACnetDebug.tsValues(extractUntilOpenRead(ctx));
    }

    private ASNBuffer extractUntilOpenRead(int ctx) throws CommException {
        decodeOpen(ctx);
        return extractUntilClose(ctx);
    }

    /** The value with its application tag (its type's number: 0 null ... 12 object id), or in context tag ctx. */
    public void encodeAny(int ctx, BACnetAnyType value) throws CommException {
        value.encode(this, ctx);
    }

    /* ---------------------------------------------------------------- conversions */

    /** Big-endian bytes to an int; when signed, the first byte carries the sign. */
    public static int convertToInt(byte[] bytes, boolean signed) {
        return (int) convertToLong(bytes, signed);
    }

    public static long convertToLong(byte[] bytes, boolean signed) {
        if (bytes.length == 0)
            return 0;
        if (bytes.length > 8)
            return new BigInteger(signed ? bytes : prependZero(bytes)).longValue();
        long value = signed && bytes[0] < 0 ? -1L : 0L;
        for (byte b : bytes)
            value = (value << 8) | (b & 0xFF);
        return value;
    }

    private static byte[] prependZero(byte[] bytes) {
        byte[] b = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, b, 1, bytes.length);
        return b;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ASNBuffer[");
        for (int i = 0; i < length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.append(']').toString();
    }

    public boolean contentEquals(byte[] other) {
        return Arrays.equals(getData(), other);
    }
}
