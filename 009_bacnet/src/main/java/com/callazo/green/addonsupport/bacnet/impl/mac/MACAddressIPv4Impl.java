package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a BACnet/IP address as six bytes: four IPv4 octets followed by the UDP port, high byte
 * first. The default port 47808 is 0xBAC0, the same pair of bytes MACAddressImpl.create checks for
 * to pick this class.
 */
public class MACAddressIPv4Impl extends MACAddressImpl {
    private static final int DEFAULT_PORT = 47808;

    private MACAddressIPv4Impl(byte[] bytes) {
        super(bytes);
    }

    public static final MACAddressIPv4Impl createFrom (byte[] bytes) {
        if (bytes.length!=6)
            throw new IllegalArgumentException("Must be 6 bytes to make an IPv4 address");

        return new MACAddressIPv4Impl(bytes);
    }

    /**
     * Example: port 47808 gives a high byte of 0xBA and a low byte of 0xC0; bits above the low 16
     * are dropped.
     */
    private static byte getHighByte(int in) {
        return (byte)((in >> 8) & 0xFF);
    }

    private static byte getLowByte(int in) {
        return (byte)(in & 0xFF);
    }

    public static final MACAddressIPv4Impl createFrom(byte octet1, byte octet2, byte octet3, byte octet4, int port) {
        byte[] bytes = new byte[] {octet1, octet2, octet3, octet4, getHighByte(port), getLowByte(port)};
        return new MACAddressIPv4Impl(bytes);
    }

    public static final MACAddressIPv4Impl createFrom(byte octet1, byte octet2, byte octet3, byte octet4) {
        return createFrom(octet1, octet2, octet3, octet4, DEFAULT_PORT);
    }

    public static final MACAddressIPv4Impl createFrom (String ipAddress) {
        try {
            // DEFAULT_PORT is passed to the parser alongside the string.
            byte[] bytes = CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, DEFAULT_PORT);
            return new MACAddressIPv4Impl(bytes);
        } catch (CJException e) {
            throw new IllegalArgumentException("Error parsing <"  + ipAddress + "> as an IP address", e);
        }
    }

    @Override
    @NotNull
    public String asString() {
        try {
            // If formatting fails, the base class's spaced hex form is returned instead.
            return CJCommUtility.createMacAddressString(bytes, MediaType.BACNET_IP, DEFAULT_PORT);
        } catch (CJException e) {
            return super.asString();
        }
    }
}
