/*
 * Converts between the BACnet bit string primitive and BACnetBitString, using the bit array that
 * the context reads and writes.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class BitStringPropertyType extends PrimitivePropertyType<BACnetBitString> {

    public static final BitStringPropertyType instance = new BitStringPropertyType();

    private BitStringPropertyType()
    {
    }

    @Override
    public BACnetBitString decodePrimitive(DecodingContext decode) throws CommException {
        // Wraps the bits read by the context in a new BACnetBitString.
        return new BACnetBitString(decode.bitString());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetBitString value) throws CommException {
        // Writes the value's bits as a boolean array, the same form that decode.bitString()
        // supplies.
        encode.bitString(value.getBooleanArray());
    }
}
