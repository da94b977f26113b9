/*
 * A data attribute named by any value, compared and hashed by that value's own equals and hashCode
 * rather than by its text; the value must be non-null for the attribute to be compared or used as
 * a map key.
 */
package com.callazo.green.web.data;

/**
 * A DataAttribute of any value, for entries that are not read from core nodes.
 */
public final class GenericDataAttribute implements DataAttribute {

    private final Object value;

    private GenericDataAttribute(Object value) {
        this.value = value;
    }

    public static DataAttribute create(Object value) {
        return new GenericDataAttribute(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GenericDataAttribute && value.equals(((GenericDataAttribute) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
