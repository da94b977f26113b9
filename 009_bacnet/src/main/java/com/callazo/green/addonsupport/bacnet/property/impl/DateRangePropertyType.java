/*
 * Encodes and decodes a BACnet date range as two consecutive dates with no context tags, the start
 * first and the end second.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;

public class DateRangePropertyType extends ComplexPropertyType<BACnetDateRange> {

    public static final DateRangePropertyType instance = new DateRangePropertyType();

    private DateRangePropertyType()
    {
    }

    @Override
    public BACnetDateRange decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The fields are positional: the first date read is the start and the second the end, so
        // the encoder must write them in the same order.
        BACnetDate start = decoder.decode(DatePropertyType.instance);
        BACnetDate end = decoder.decode(DatePropertyType.instance);
        return new BACnetDateRange(start, end);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDateRange value) throws CommException, EncodeDecodeException
    {
        // Start before end, matching decodeComplex; swapping these two lines would swap the dates
        // on read-back.
        encoder.encode(DatePropertyType.instance, value.getStartDate());
        encoder.encode(DatePropertyType.instance, value.getEndDate());
    }
}
