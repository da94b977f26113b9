/*
 * Wraps a bare object type number, with no instance, stored unchecked; it is compared by value and
 * used directly as its own hash code.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetObjectType enumeration value (the object type number).
 */
public class BACnetObjectType implements BACnetAny {
    private final int value;

    public BACnetObjectType(int value) {
        this.value = value;
    }

    public int getTypeNumber() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetObjectType && value == ((BACnetObjectType) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetObjectType{" + value + '}';
    }
}
