package com.callazo.green.core.data;

/**
 * The state of a node's device as the field last reported it, by number.
 */
public class FieldStatus {
    public static final FieldStatus GOOD = new FieldStatus(0);
    public static final FieldStatus CONNECTION_GOOD = new FieldStatus(1);

    private final int value;

    public FieldStatus(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldStatus && ((FieldStatus) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
