/*
 * Passes octet-string content between the context's reader and writer and BACnetOctetString with
 * no conversion. Decoding wraps what octetString returns, and encoding writes getValue back.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class OctetStringPropertyType extends PrimitivePropertyType<BACnetOctetString>
{
    public static final OctetStringPropertyType instance = new OctetStringPropertyType();

    private OctetStringPropertyType()
    {
    }

    @Override
    public BACnetOctetString decodePrimitive(DecodingContext decode) throws CommException
    {
        return new BACnetOctetString(decode.octetString());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetOctetString value) throws CommException
    {
        encode.octetString(value.getValue());
    }

}
