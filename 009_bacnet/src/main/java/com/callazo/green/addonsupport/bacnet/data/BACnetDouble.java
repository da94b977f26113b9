/*
 * Wraps a 64-bit floating value as a BACnet Double; equality uses Double.compare, so it agrees
 * with Double.hashCode.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnet Double (double precision).
 */
public class BACnetDouble implements BACnetAny {
    private final double value;

    public BACnetDouble(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Under Double.compare, NaN equals NaN and 0.0 differs from -0.0, unlike with the ==
        // operator.
        return o instanceof BACnetDouble && Double.compare(value, ((BACnetDouble) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return "BACnetDouble{" + value + '}';
    }
}
