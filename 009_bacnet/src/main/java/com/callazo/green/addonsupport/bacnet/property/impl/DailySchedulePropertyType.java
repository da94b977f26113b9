/*
 * Encodes and decodes a BACnet daily schedule whose single field is a list of time-value pairs.
 * The list sits under context tag 0 and is handled by the ListPropertyType obtained for
 * TimeValuePropertyType.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;

public class DailySchedulePropertyType extends ComplexPropertyType<BACnetDailySchedule> {

    public static final DailySchedulePropertyType instance = new DailySchedulePropertyType();

    private DailySchedulePropertyType()
    {
    }

    @Override
    public BACnetDailySchedule decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The list type is obtained from ListPropertyType.instanceOf on every call. Reading under
        // context 0 must match the context that encodeComplex writes.
        BACnetList<BACnetTimeValue> timeValues = decoder.forContext(0).decode(ListPropertyType.instanceOf(TimeValuePropertyType.instance));
        return new BACnetDailySchedule(timeValues);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDailySchedule value) throws CommException, EncodeDecodeException
    {
        // Uses the same list type and context as decodeComplex, so a written schedule reads back
        // with the same time values.
        encoder.forContext(0).encode(ListPropertyType.instanceOf(TimeValuePropertyType.instance), value.getTimeValues());
    }
}
