package com.callazo.green.comm;

/**
 * BACnet object identifier helpers: 10 bits of object type above 22 bits of instance.
 */
public class CommUtility {
    /** The instance number that stands for "any instance". */
    public static final int WILDCARD_INSTANCE = 4194303;

    private CommUtility() {
    }

    public static int makeObjid(short type, int instance) {
        return ((type & 0x3FF) << 22) | (instance & 0x3FFFFF);
    }

    public static boolean isWildCardInstance(int instance) {
        return instance == WILDCARD_INSTANCE;
    }

    /** The bytes as hex lines of 16: the address (counted from offset), the bytes, and the printable ones as text. */
    public static String hexDump(byte[] data, int offset) {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < data.length; row += 16) {
            StringBuilder chars = new StringBuilder();
            text.append(String.format("%04X: ", offset + row));
            for (int i = row; i < row + 16; i++) {
                if (i < data.length) {
                    text.append(String.format("%02X ", data[i] & 0xFF));
                    chars.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
                } else {
                    text.append("   ");
                }
            }
            text.append(' ').append(chars).append("\r\n");
        }
        return text.toString();
    }

    /**
     * A MAC address as text: a BACnet/IP one (6 octets) as "a.b.c.d" with ":port" when the port is
     * not 47808, a one-octet one as its number, others in hex.
     */
    public static String createMacAddressString(byte[] mac) {
        if (mac.length == 6) {
            int port = ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF);
            return (mac[0] & 0xFF) + "." + (mac[1] & 0xFF) + "." + (mac[2] & 0xFF) + "." + (mac[3] & 0xFF) + (port == 47808 ? "" : ":" + port);
        }
        if (mac.length == 1)
            return Integer.toString(mac[0] & 0xFF);
        StringBuilder sb = new StringBuilder();
        for (byte b : mac)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
