package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet (signed) INTEGER. The value is kept as an int, a long or a BigInteger, whichever is the smallest that holds
 * it.
 */
public class BACnetInteger implements BACnetAny {
    private final BigInteger value;

    public BACnetInteger(int value) {
        this.value = BigInteger.valueOf(value);
    }

    public BACnetInteger(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public BACnetInteger(BigInteger value) {
        this.value = value;
    }

    /** True when the value fits an int. */
    public boolean isSimpleInt() {
        return value.bitLength() < 32;
    }

    /** True when the value fits a long. */
    public boolean isSimpleLong() {
        return value.bitLength() < 64;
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
        return o instanceof BACnetInteger && value.equals(((BACnetInteger) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetInteger{" + value + '}';
    }
}
