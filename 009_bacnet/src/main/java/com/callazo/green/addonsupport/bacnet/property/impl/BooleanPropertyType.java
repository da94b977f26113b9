/*
 * Converts between the BACnet boolean primitive and BACnetBoolean through the context's bool read
 * and write.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class BooleanPropertyType extends PrimitivePropertyType<BACnetBoolean> {

    public static final BooleanPropertyType instance = new BooleanPropertyType();

    private BooleanPropertyType()
    {
    }

    @Override
    public BACnetBoolean decodePrimitive(DecodingContext decode) throws CommException {
        // Wraps the boolean read from the stream in a new BACnetBoolean.
        return new BACnetBoolean(decode.bool());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetBoolean value) throws CommException {
        // Writes the wrapped boolean value through the context.
        encode.bool(value.getValue());
    }
}
