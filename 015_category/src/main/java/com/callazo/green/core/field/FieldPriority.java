package com.callazo.green.core.field;

/**
 * How soon the field (the devices) is asked for values a session waits on.
 */
public enum FieldPriority {
    DEFAULT
}
