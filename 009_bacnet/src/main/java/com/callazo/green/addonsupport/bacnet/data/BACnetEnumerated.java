package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet ENUMERATED value (never negative). The value is kept as an int, a long or a BigInteger, whichever is the smallest that holds
 * it.
 */
public class BACnetEnumerated implements BACnetAny {
    private final BigInteger value;

    public BACnetEnumerated(int value) {
        this.value = BigInteger.valueOf(value);
    }

    public BACnetEnumerated(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public BACnetEnumerated(BigInteger value) {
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
        return o instanceof BACnetEnumerated && value.equals(((BACnetEnumerated) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetEnumerated{" + value + '}';
    }
}
