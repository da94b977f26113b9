/*
 * Base class for MAC addresses, keeping its own copy of the bytes. create picks a subclass by
 * length and content. equals and hashCode are final and compare bytes only, so addresses of
 * different subclasses with the same bytes are equal.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.addonsupport.bacnet.MACAddress;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class MACAddressImpl implements MACAddress {
    protected final byte[] bytes;

    protected MACAddressImpl(byte[] bytes) {
        // The array is copied on the way in and on the way out, so callers cannot change the
        // stored bytes.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    @NotNull
    @Override
    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    public static final MACAddressImpl create(byte[] bytes) {
        // A one-byte address becomes a simple address; lengths other than 1 and 6 fall through to
        // this base class.
        if (bytes.length==1) {
            return MACAddressSimpleImpl.createFrom(bytes);
        } else if (bytes.length==6) {
            // A port of 0xBAC0 marks a BACnet/IP address; anything else is taken as Ethernet.
            if (bytes[4]==(byte)0xBA && bytes[5]==(byte)0xC0) {
                return MACAddressIPv4Impl.createFrom(bytes);
            }

            return MACAddressEthernetImpl.createFrom(bytes);
        } else {
            return new MACAddressImpl(bytes);
        }
    }

    @NotNull
    public String asString() {
        // Uppercase hex pairs separated by single spaces, for example {0x0A,(byte)0xFF} → "0A FF";
        // an empty array gives "". The capacity 3n-1 fits n pairs and n-1 spaces.
        int iMax = bytes.length - 1;
        if (iMax == -1)
            return "";

        StringBuilder sb = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; ; i++) {
            byte b = bytes[i];
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            if (i == iMax)
                return sb.toString();
            sb.append(' ');
        }
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '{' + asString() + '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof rather than a class comparison is what lets different subclasses compare
        // equal.
        if (!(o instanceof MACAddressImpl))
            return false;

        MACAddressImpl that = (MACAddressImpl) o;

        if (!Arrays.equals(bytes, that.bytes))
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
