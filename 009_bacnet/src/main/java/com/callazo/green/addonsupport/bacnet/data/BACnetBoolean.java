/*
 * Immutable BACnet BOOLEAN wrapping one primitive value. Equality and hashing follow that value,
 * so two instances holding true are equal and share a hash code.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnet BOOLEAN.
 */
public class BACnetBoolean implements BACnetAny {
    private final boolean value;

    public BACnetBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetBoolean && value == ((BACnetBoolean) o).value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return "BACnetBoolean{" + value + '}';
    }
}
