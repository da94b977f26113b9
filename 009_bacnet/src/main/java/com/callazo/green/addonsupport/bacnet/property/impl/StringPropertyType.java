/*
 * Passes character-string content between the context's string reader and writer and BACnetString.
 * It wraps the content on decode and writes getValue on encode, with no conversion.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class StringPropertyType extends PrimitivePropertyType<BACnetString>
{
    public static final StringPropertyType instance = new StringPropertyType();

    private StringPropertyType()
    {
    }

    @Override
    public BACnetString decodePrimitive(DecodingContext decode) throws CommException
    {
        return new BACnetString(decode.string());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetString value) throws CommException
    {
        encode.string(value.getValue());
    }

}
