/*
 * Reads a reliability value as enumerated bytes converted to an int, and writes its value number
 * back as an int enumerated. It follows the same pattern as the property-identifier codec.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class ReliabilityPropertyType extends PrimitivePropertyType<BACnetReliability>
{
    public static final ReliabilityPropertyType instance = new ReliabilityPropertyType();

    private ReliabilityPropertyType()
    {
    }

    @Override
    public BACnetReliability decodePrimitive(DecodingContext decode) throws CommException
    {
        return new BACnetReliability(decode.convertToInt(decode.enumerated(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetReliability value) throws CommException
    {
        encode.enumeratedAsInt(value.getValueNumber());
    }
}
