/*
 * Wraps a Java String as a BACnet CharacterString; equality and hashing follow the string's own
 * and call it directly, so the value must not be null.
 */
package com.callazo.green.addonsupport.bacnet.data;

/**
 * A BACnet CharacterString.
 */
public class BACnetString implements BACnetAny {
    private final String value;

    public BACnetString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetString && value.equals(((BACnetString) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetString{" + value + '}';
    }
}
