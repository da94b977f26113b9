/*
 * Converts between the BACnet double primitive and BACnetDouble through the context's doubleReal
 * read and write.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

/**
 * This class is used to encode/decode a BACnetDouble
 *
 */
public class DoublePropertyType extends PrimitivePropertyType<BACnetDouble> {

    public static final DoublePropertyType instance = new DoublePropertyType();

    private DoublePropertyType()
    {
    }

    @Override
    public BACnetDouble decodePrimitive(DecodingContext decode) throws CommException
    {
        // Wraps the double read from the stream in a new BACnetDouble.
        return new BACnetDouble(decode.doubleReal());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetDouble value) throws CommException
    {
        // Writes the wrapped double through the context; decodePrimitive reads it back with
        // doubleReal.
        encode.doubleReal(value.getValue());
    }
}
