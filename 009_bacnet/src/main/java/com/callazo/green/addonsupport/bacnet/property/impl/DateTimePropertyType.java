/*
 * Encodes and decodes a BACnet date-time as a date followed directly by a time, each delegated to
 * its primitive property type without context tags.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;

/**
 * This class is used to handle encoding/decoding of a date/time value.
 *
 */
public final class DateTimePropertyType extends ComplexPropertyType<BACnetDateTime> {

    public static final DateTimePropertyType instance = new DateTimePropertyType();

    private DateTimePropertyType()
    {
    }

    @Override
    public BACnetDateTime decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The date must come before the time. This order mirrors encodeComplex, and each delegate
        // decodes only its own primitive, so a different order on either side would make decoding
        // fail.
        BACnetDate date = decoder.decode(DatePropertyType.instance);
        BACnetTime time = decoder.decode(TimePropertyType.instance);
        return new BACnetDateTime(date, time);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDateTime value) throws CommException, EncodeDecodeException
    {
        // Writes the date and then the time, the order decodeComplex expects.
        encoder.encode(DatePropertyType.instance, value.getDate());
        encoder.encode(TimePropertyType.instance, value.getTime());
    }
}
