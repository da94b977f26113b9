package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * The value of a BACnet Unsigned, INTEGER or ENUMERATED, kept as a BigInteger.
 */
public abstract class BACnetWholeNumber implements BACnetAny {
    private final BigInteger value;

    protected BACnetWholeNumber(BigInteger value) {
        this.value = value;
    }

    /** True when the value fits an int (0 to Integer.MAX_VALUE). */
    public boolean isSimpleInt() {
        return value.bitLength() < 32 && value.signum() >= 0;
    }

    /** True when the value fits a long (0 to Long.MAX_VALUE). */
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
        return o != null && o.getClass() == getClass() && value.equals(((BACnetWholeNumber) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + value + '}';
    }
}
