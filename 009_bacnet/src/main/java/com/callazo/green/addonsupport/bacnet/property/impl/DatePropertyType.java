/*
 * Converts between the BACnet date primitive and BACnetDate. DateUtil translates between the
 * context's date content and the date rule that BACnetDate holds.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.impl.DateUtil;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

/**
 * This class is used to encode/decode a date
 *
 */
public final class DatePropertyType extends PrimitivePropertyType<BACnetDate> {

    public static final DatePropertyType instance = new DatePropertyType();

    private DatePropertyType()
    {
    }

    @Override
    public BACnetDate decodePrimitive(DecodingContext decode) throws CommException
    {
        // The raw date read from the stream is turned into a date rule by DateUtil.toDateRule
        // before wrapping.
        return new BACnetDate(DateUtil.toDateRule(decode.date()));
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetDate value) throws CommException
    {
        // The reverse step: DateUtil turns the value's date rule back into date content for the
        // context to write.
        encode.date(DateUtil.toCJDateContent(value.getDateRule()));
    }
}
