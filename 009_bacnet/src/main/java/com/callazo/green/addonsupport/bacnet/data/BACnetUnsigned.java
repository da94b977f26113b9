package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet Unsigned value (never negative). The value is kept as an int, a long or a BigInteger, whichever is the smallest that holds
 * it.
 */
public class BACnetUnsigned implements BACnetAny {
    private final BigInteger value;

    public BACnetUnsigned(int value) {
        this.value = BigInteger.valueOf(value);
    }

    public BACnetUnsigned(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public BACnetUnsigned(BigInteger value) {
        this.value = value;
    }

    /** True when the value fits an int (0 to Integer.MAX_VALUE). */
    public boolean isSimpleInt() {
        return value.bitLength() < 32 && value.signum() >= 0;
    }

    /** True when the value fits a long (0 to Integer.MAX_VALUE). */
    public boolean isSimpleLong() {
        return value.bitLength() < 64 && value.signum() >= 0;
    }

    public int asInt() {
        return value.intValue();
    }

    public long asLong() {
        return value.longValue();
    }

    public BigInteger getBigInteger() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetUnsigned && value.equals(((BACnetUnsigned) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetUnsigned{" + value + '}';
    }
}
