/*
 * Holds an enumerated value as a whole number; every constructor widens its argument to a
 * BigInteger and hands it unchanged to BACnetWholeNumber.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet ENUMERATED value (never negative).
 */
public class BACnetEnumerated extends BACnetWholeNumber {
    public BACnetEnumerated(int value) {
        super(BigInteger.valueOf(value));
    }

    public BACnetEnumerated(long value) {
        super(BigInteger.valueOf(value));
    }

    public BACnetEnumerated(BigInteger value) {
        super(value);
    }
}
