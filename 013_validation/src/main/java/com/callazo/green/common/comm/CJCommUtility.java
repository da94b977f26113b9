package com.callazo.green.common.comm;

import com.callazo.green.common.CJException;

/**
 * Text forms of MAC addresses. BACnet/IP: "a.b.c.d" or "a.b.c.d:port" (the port is left out when
 * it is the default); Ethernet: six hex octets separated by ':' (also '-' or ' ' when parsing);
 * one-byte media (ARCNET, MS/TP): the decimal number.
 */
public class CJCommUtility {
    private CJCommUtility() {
    }

    /**
     * Checks an IP address "a.b.c.d", with ":port" only when allowed.
     * @throws CJException naming what is wrong
     */
    public static void validateIpAddress(String text, boolean allowPort) throws CJException {
        if (!allowPort && text != null && text.indexOf(':') >= 0)
            throw new CJException("No port may be given: " + text);
        parseMacAddressString(text, MediaType.BACNET_IP, 47808);
    }

    /**
     * Checks a MAC address that is not an IP one: six hex octets (Ethernet) or a one-byte address
     * (ARCNET, MS/TP).
     * @throws CJException when it is neither
     */
    public static void validateNonIpAddress(String text) throws CJException {
        if (text != null && text.trim().matches("\\d{1,3}")) {
            parseMacAddressString(text, MediaType.MS_TP, 0);
            return;
        }
        parseMacAddressString(text, MediaType.ETHERNET, 0);
    }

    public static byte[] parseMacAddressString(String text, MediaType type, int defaultPort) throws CJException {
        if (text == null)
            throw new CJException("No address given");
        String s = text.trim();
        try {
            switch (type) {
                case BACNET_IP: {
                    int port = defaultPort;
                    int colon = s.indexOf(':');
                    if (colon >= 0) {
                        port = Integer.parseInt(s.substring(colon + 1).trim());
                        s = s.substring(0, colon).trim();
                    }
                    String[] parts = s.split("\\.", -1);
                    if (parts.length != 4 || port < 0 || port > 0xFFFF)
                        throw new CJException("Not an IP address: " + text);
                    byte[] bytes = new byte[6];
                    for (int i = 0; i < 4; i++) {
                        int v = Integer.parseInt(parts[i]);
                        if (v < 0 || v > 255)
                            throw new CJException("Not an IP address: " + text);
                        bytes[i] = (byte) v;
                    }
                    bytes[4] = (byte) (port >> 8);
                    bytes[5] = (byte) port;
                    return bytes;
                }
                case ETHERNET: {
                    String[] parts = s.split("[:\\- ]", -1);
                    if (parts.length != 6)
                        throw new CJException("Not an Ethernet address: " + text);
                    byte[] bytes = new byte[6];
                    for (int i = 0; i < 6; i++) {
                        if (parts[i].isEmpty() || parts[i].length() > 2)
                            throw new CJException("Not an Ethernet address: " + text);
                        bytes[i] = (byte) Integer.parseInt(parts[i], 16);
                    }
                    return bytes;
                }
                case ARCNET:
                case MS_TP: {
                    int v = Integer.parseInt(s);
                    if (v < 0 || v > 255)
                        throw new CJException("Not a one-byte address: " + text);
                    return new byte[]{(byte) v};
                }
                default:
                    throw new CJException("Cannot parse an address of media type " + type);
            }
        } catch (NumberFormatException e) {
            throw new CJException("Not a " + type + " address: " + text, e);
        }
    }

    /**
     * The address as pages show it: as createMacAddressString writes it with the BACnet/IP default
     * port (47808) left out; "" for no address, or one that does not fit the media (or no media).
     */
    public static String createSimpleMacAddressString(byte[] bytes, MediaType type) {
        if (bytes == null || bytes.length == 0 || type == null)
            return "";
        try {
            return createMacAddressString(bytes, type, 47808);
        } catch (CJException e) {
            return "";
        }
    }

    /** The address text in the form createSimpleMacAddressString gives; "" when it does not fit the media. */
    public static String createSimpleMacAddressString(String address, MediaType type) {
        try {
            return createSimpleMacAddressString(parseMacAddressString(address, type, 47808), type);
        } catch (CJException e) {
            return "";
        }
    }

    /** An Ethernet (hardware) address as twelve hex digits without separators, e.g. "00A0C9112233"; "" for none. */
    public static String createEthernetAddressRawString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes)
                sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String createMacAddressString(byte[] bytes, MediaType type, int defaultPort) throws CJException {
        switch (type) {
            case BACNET_IP: {
                if (bytes.length != 6)
                    throw new CJException("A BACnet/IP address has 6 bytes, not " + bytes.length);
                int port = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
                String ip = (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
                return port == defaultPort ? ip : ip + ":" + port;
            }
            case ETHERNET: {
                if (bytes.length != 6)
                    throw new CJException("An Ethernet address has 6 bytes, not " + bytes.length);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bytes.length; i++) {
                    if (i > 0) sb.append(':');
                    sb.append(String.format("%02X", bytes[i] & 0xFF));
                }
                return sb.toString();
            }
            case ARCNET:
            case MS_TP:
                if (bytes.length != 1)
                    throw new CJException("A one-byte address has 1 byte, not " + bytes.length);
                return Integer.toString(bytes[0] & 0xFF);
            default:
                throw new CJException("Cannot format an address of media type " + type);
        }
    }
}
