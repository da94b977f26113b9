/*
 * Decodes and encodes a time-value pair as a time followed by a primitive value of any type, each
 * handled by its own codec. The value goes through the codec that accepts any primitive, so the
 * pair's value type is not fixed. Decoding and encoding must both keep the time first.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;

public class TimeValuePropertyType extends ComplexPropertyType<BACnetTimeValue>
{
    public static final TimeValuePropertyType instance = new TimeValuePropertyType();

    private TimeValuePropertyType()
    {
    }

    @Override
    public BACnetTimeValue decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The two parts are untagged and read in sequence, so swapping these calls would misread
        // the data.
        BACnetTime time = decoder.decode(TimePropertyType.instance);

        BACnetAny value = decoder.decode(AnyPrimitivePropertyType.instance);

        return new BACnetTimeValue(time, value);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetTimeValue value) throws CommException, EncodeDecodeException
    {
        encoder.encode(TimePropertyType.instance, value.getTime());
        encoder.encode(AnyPrimitivePropertyType.instance, value.getValue());
    }
}
