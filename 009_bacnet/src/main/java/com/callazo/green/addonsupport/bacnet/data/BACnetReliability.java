/*
 * Wraps a reliability number without checking it; two values are equal when their numbers are, and
 * the hash is the number, so equal values always hash alike.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetReliability enumeration value (0 is no-fault-detected).
 */
public class BACnetReliability implements BACnetAny {
    private final int value;

    public BACnetReliability(int value) {
        this.value = value;
    }

    public int getValueNumber() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetReliability && value == ((BACnetReliability) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetReliability{" + value + '}';
    }
}
