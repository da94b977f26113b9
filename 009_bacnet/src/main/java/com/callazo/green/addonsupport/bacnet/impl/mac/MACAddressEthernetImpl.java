/*
 * Represents a six-byte Ethernet MAC address, built from a byte array, from six octets, or from a
 * string parsed by CJCommUtility as Ethernet. asString formats the address through the same
 * utility and falls back to the base class's hex form if that fails.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import org.jetbrains.annotations.NotNull;

public class MACAddressEthernetImpl extends MACAddressImpl {
    private MACAddressEthernetImpl(byte[] bytes) {
        super(bytes);
    }

    /**
     * Only the array overload checks the length; the six-octet overload cannot produce any other
     * length.
     */
    public static final MACAddressEthernetImpl createFrom (byte[] bytes) {
        if (bytes.length!=6)
            throw new IllegalArgumentException("Must be 6 bytes to make an Ethernet address");

        return new MACAddressEthernetImpl(bytes);
    }

    public static final MACAddressEthernetImpl createFrom (byte octet1, byte octet2, byte octet3, byte octet4, byte octet5, byte octet6) {
        byte[] bytes = new byte[] {octet1, octet2, octet3, octet4, octet5, octet6};
        return new MACAddressEthernetImpl(bytes);
    }

    public static final MACAddressEthernetImpl createFrom (String ethAddress) {
        try {
            // Parse errors are rethrown as IllegalArgumentException carrying the cause, so callers
            // deal only with an unchecked exception.
            byte[] bytes = CJCommUtility.parseMacAddressString(ethAddress, MediaType.ETHERNET, 0);
            return new MACAddressEthernetImpl(bytes);
        } catch (CJException e) {
            throw new IllegalArgumentException("Error parsing " + ethAddress + " as an Ethernet address", e);
        }
    }

    @Override
    @NotNull
    public String asString() {
        try {
            return CJCommUtility.createMacAddressString(bytes, MediaType.ETHERNET, 0);
        } catch (CJException e) {
            return super.asString();
        }
    }
}
