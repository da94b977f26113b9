package com.callazo.green.common;

/**
 * A named number of a fixed set (for example a serial port's parity): its name for people, its
 * number for the device.
 */
public final class NumericConstant {
    private final String name;
    private final int value;

    public NumericConstant(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
