package com.callazo.green.core.data;

/**
 * The state of a node's device as the field last reported it, by number.
 */
public class FieldStatus {
    public static final FieldStatus GOOD = new FieldStatus(0);
    public static final FieldStatus CONNECTION_GOOD = new FieldStatus(1);
    /** The device runs the equipment, but some parameters in it differ from the database's. */
    public static final FieldStatus PARAMETER_MISMATCH = new FieldStatus(2);

    /** The constant of that number; a new status for any other number. */
    static FieldStatus forValue(int value) {
        for (FieldStatus known : new FieldStatus[] {GOOD, CONNECTION_GOOD, PARAMETER_MISMATCH}) {
            if (known.value == value)
                return known;
        }
        return new FieldStatus(value);
    }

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
