/*
 * Represents a one-byte address, built from a byte array, from an int in 0..255, or from a decimal
 * string. asString formats the byte through CJCommUtility as ARCNET and falls back to the base
 * class's hex form if that fails.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import org.jetbrains.annotations.NotNull;

public class MACAddressSimpleImpl extends MACAddressImpl {
    private MACAddressSimpleImpl(byte[] bytes) {
        super(bytes);
    }

    public static final MACAddressSimpleImpl createFrom(byte[] bytes) {
        if (bytes.length!=1)
            throw new IllegalArgumentException("Must be 1 byte to make a simple address");

        return new MACAddressSimpleImpl(bytes);
    }

    public static final MACAddressSimpleImpl createFrom(int number) {
        if (number < 0 || number > 255)
            throw new IllegalArgumentException("A simple address cannot be less than 0 or larger than 255");

        // Values 128..255 keep their bit pattern after the cast, for example 200 is stored as
        // 0xC8.
        byte[] bytes = new byte[] {(byte)number};
        return new MACAddressSimpleImpl(bytes);
    }

    public static final MACAddressSimpleImpl createFrom(String addrString) {
        try {
            // "abc" raises NumberFormatException, which is wrapped below; "300" parses, and
            // createFrom(int) rejects it with its own range error.
            return createFrom(Integer.parseInt(addrString));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Error parsing " + addrString + " as a single byte address", e);
        }
    }

    @Override
    @NotNull
    public  String asString() {
        try {
            return CJCommUtility.createMacAddressString(bytes, MediaType.ARCNET, 0);
        } catch (CJException e) {
            return super.asString();
        }
    }
}
