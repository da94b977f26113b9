/*
 * Holds a byte sequence that callers cannot change: the constructor and the getter each copy the
 * array, and equality compares contents.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Arrays;

/**
 * A BACnet OCTET STRING.
 */
public class BACnetOctetString implements BACnetAny {
    private final byte[] value;

    public BACnetOctetString(byte[] value) {
        // A null array throws NullPointerException here; because of the copy, later changes to the
        // caller's array do not reach this value.
        this.value = Arrays.copyOf(value, value.length);
    }

    public byte[] getValue() {
        return Arrays.copyOf(value, value.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetOctetString && Arrays.equals(value, ((BACnetOctetString) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "BACnetOctetString{" + Arrays.toString(value) + '}';
    }
}
