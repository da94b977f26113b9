package com.callazo.green.core.data;

/**
 * A node whose value is an octet string: its hidden child "~datatype" says "octetstring", and the
 * value is kept as hexadecimal digits, two per byte.
 */
public class CoreOctetStringNode extends CoreNode {
    static final String DATA_TYPE_CHILD = "~datatype";
    static final String DATA_TYPE = "octetstring";

    CoreOctetStringNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** The bytes of the value; none when it is empty. */
    public byte[] getValue() {
        return stringToByteArray(getValueString());
    }

    /**
     * The bytes of an octet string written as hexadecimal digits, two per byte (a leading "0x" and
     * spaces are allowed).
     * @throws NumberFormatException when the text is no such byte string
     */
    public static byte[] stringToByteArray(String text) {
        return com.callazo.green.common.CJIO.stringToByteArray(text);
    }

    /** The bytes written as hexadecimal digits, two per byte, as an octet string node holds them. */
    public static String byteArrayToString(byte[] bytes) {
        return com.callazo.green.common.CJIO.byteArrayToString(bytes);
    }

    public void setValue(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xFF));
        setValueString(hex.toString());
    }
}
