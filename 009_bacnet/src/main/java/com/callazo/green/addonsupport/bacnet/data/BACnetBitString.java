/*
 * Immutable BACnet bit string. The constructor copies the given array and getBooleanArray copies
 * it again, so no caller can change the stored bits. Equality and hashing compare the bits by
 * content.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Arrays;

/**
 * A BACnet BIT STRING; bit 0 is the first element.
 */
public class BACnetBitString implements BACnetAny {
    private final boolean[] bits;

    public BACnetBitString(boolean[] bits) {
        // A null array throws NullPointerException here, on bits.length.
        this.bits = Arrays.copyOf(bits, bits.length);
    }

    public boolean[] getBooleanArray() {
        return Arrays.copyOf(bits, bits.length);
    }

    public int size() {
        return bits.length;
    }

    public boolean get(int bit) {
        // Throws ArrayIndexOutOfBoundsException for a bit outside 0 to size() - 1.
        return bits[bit];
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both strings have the same length and the same bit at every position, so
        // [true] differs from [true, false].
        return o instanceof BACnetBitString && Arrays.equals(bits, ((BACnetBitString) o).bits);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bits);
    }

    @Override
    public String toString() {
        return "BACnetBitString{" + Arrays.toString(bits) + '}';
    }
}
