package com.callazo.green.core.field;

/**
 * How soon the field (the devices) is asked for values a session waits on.
 */
public enum FieldPriority {
    DEFAULT,
    /** Values read for a parameter upload. */
    PARUPLOAD;

    /** The priority as the number field requests carry: its place in this list. */
    public int getInteger() {
        return ordinal();
    }
}
