/*
 * Reads an object type as an enumerated value narrowed to a short, and writes its type number back
 * through the int enumerated writer.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class ObjectTypePropertyType extends PrimitivePropertyType<BACnetObjectType>
{
    public static final ObjectTypePropertyType instance = new ObjectTypePropertyType();

    private ObjectTypePropertyType()
    {
    }

    @Override
    public BACnetObjectType decodePrimitive(DecodingContext decode) throws CommException
    {
        // The enumerated bytes are converted to a short, not to the int that the
        // property-identifier and reliability codecs use.
        return new BACnetObjectType(decode.convertToShort(decode.enumerated(), false));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetObjectType value) throws CommException
    {
        encode.enumeratedAsInt(value.getTypeNumber());
    }
}
