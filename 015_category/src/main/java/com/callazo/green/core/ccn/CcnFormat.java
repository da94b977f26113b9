package com.callazo.green.core.ccn;

/**
 * How the values of a CCN table row are written: the number of decimals shown.
 */
public class CcnFormat {
    private final int precision;

    public CcnFormat(int precision) {
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }
}
