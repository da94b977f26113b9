/*
 * Wraps the object-identifier value read by the decoding context in a BACnetObjectIdentifier and
 * writes it back from getObjectId, with no conversion in either direction. The private constructor
 * leaves the shared instance as the only one.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class ObjectIdentifierPropertyType extends PrimitivePropertyType<BACnetObjectIdentifier>
{
    public static final ObjectIdentifierPropertyType instance = new ObjectIdentifierPropertyType();

    private ObjectIdentifierPropertyType()
    {
    }

    @Override
    public BACnetObjectIdentifier decodePrimitive(DecodingContext decode) throws CommException
    {
        return new BACnetObjectIdentifier(decode.objectId());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetObjectIdentifier value) throws CommException
    {
        encode.objectId(value.getObjectId());
    }
}
