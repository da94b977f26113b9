/*
 * Converts times between the context's time content and the time rule held by BACnetTime. DateUtil
 * does the work in both directions: toTimeRule when decoding and toCJTimeContent when encoding.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.impl.DateUtil;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class TimePropertyType extends PrimitivePropertyType<BACnetTime>
{
    public static final TimePropertyType instance = new TimePropertyType();

    private TimePropertyType()
    {
    }

    @Override
    public BACnetTime decodePrimitive(DecodingContext decode) throws CommException
    {
        return new BACnetTime(DateUtil.toTimeRule(decode.time()));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetTime value) throws CommException
    {
        encode.time(DateUtil.toCJTimeContent(value.getTimeRule()));
    }

}
