/*
 * Holds a BACnet Unsigned as the BigInteger that BACnetWholeNumber keeps; it equals only
 * BACnetUnsigned values of the same number, since equals compares classes.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet Unsigned value (never negative).
 */
public class BACnetUnsigned extends BACnetWholeNumber {
    /**
     * All three constructors give equal values for one number: 5 and 5L both become BigInteger 5.
     */
    public BACnetUnsigned(int value) {
        super(BigInteger.valueOf(value));
    }

    public BACnetUnsigned(long value) {
        super(BigInteger.valueOf(value));
    }

    public BACnetUnsigned(BigInteger value) {
        super(value);
    }
}
