/*
 * Moves a real value between the context's real reader and writer and BACnetReal. It wraps the
 * value on decode and unwraps it with getValue on encode.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class RealPropertyType extends PrimitivePropertyType<BACnetReal>
{
    public static final RealPropertyType instance = new RealPropertyType();

    private RealPropertyType()
    {
    }

    @Override
    public BACnetReal decodePrimitive(DecodingContext decode) throws CommException
    {
        return new BACnetReal(decode.real());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetReal value) throws CommException
    {
        encode.real(value.getValue());
    }
}
