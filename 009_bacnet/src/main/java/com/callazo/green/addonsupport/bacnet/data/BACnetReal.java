/*
 * Wraps a 32-bit float as a BACnet REAL; Float.compare makes NaN equal NaN and keeps 0.0 apart
 * from -0.0, matching Float.hashCode.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnet REAL (single precision).
 */
public class BACnetReal implements BACnetAny {
    private final float value;

    public BACnetReal(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetReal && Float.compare(value, ((BACnetReal) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return "BACnetReal{" + value + '}';
    }
}
