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
        String hex = getValueString().trim();
        if (hex.startsWith("0x") || hex.startsWith("0X"))
            hex = hex.substring(2);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public void setValue(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xFF));
        setValueString(hex.toString());
    }
}
