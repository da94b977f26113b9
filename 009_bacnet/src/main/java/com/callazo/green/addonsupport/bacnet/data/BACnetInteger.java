/*
 * Holds a signed INTEGER; the int, long and BigInteger constructors all store the value as a
 * BigInteger in the shared base class.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet (signed) INTEGER.
 */
public class BACnetInteger extends BACnetWholeNumber {
    public BACnetInteger(int value) {
        super(BigInteger.valueOf(value));
    }

    public BACnetInteger(long value) {
        super(BigInteger.valueOf(value));
    }

    public BACnetInteger(BigInteger value) {
        super(value);
    }
}
