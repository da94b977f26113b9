/*
 * Wraps a property number, stored without range checks; equality compares the number and the hash
 * code is the number itself, so the value works as a map key.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnetPropertyIdentifier enumeration value (the property number).
 */
public class BACnetPropertyIdentifier implements BACnetAny {
    private final int value;

    public BACnetPropertyIdentifier(int value) {
        this.value = value;
    }

    public int getIdentifierNumber() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetPropertyIdentifier && value == ((BACnetPropertyIdentifier) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetPropertyIdentifier{" + value + '}';
    }
}
