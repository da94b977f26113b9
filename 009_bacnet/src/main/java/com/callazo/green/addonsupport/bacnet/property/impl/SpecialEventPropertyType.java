/*
 * Decodes and encodes a special event as a sequence of context-tagged parts. First comes a choice
 * between a period under tag 0 and a period reference under tag 1, then a list of time values
 * under tag 2, then an event priority under tag 3. The period goes to the calendar-entry or
 * object-identifier codec, the list to the cached list codec over time values, and the priority to
 * the unsigned codec. Both directions must keep this tag order.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;

public class SpecialEventPropertyType extends ComplexPropertyType<BACnetSpecialEvent>
{
    public static final SpecialEventPropertyType instance = new SpecialEventPropertyType();

    private SpecialEventPropertyType()
    {
    }

    @Override
    public BACnetSpecialEvent decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The choice below sets exactly one of these, and the non-null one picks the constructor
        // at the end.
        BACnetCalendarEntry period = null;
        BACnetObjectIdentifier periodReference = null;

        switch (decoder.getChoiceContext())
        {
            case 0: // Period
                period = decoder.decode(CalendarEntryPropertyType.instance);
                break;
            case 1: // periodReference
                periodReference = decoder.decode(ObjectIdentifierPropertyType.instance);
                break;
            default:
                // Any choice tag other than 0 or 1 stops decoding before the later parts are read.
                throw new IllegalArgumentException("Unexpected context: "+decoder.getChoiceContext());
        }

        // Tags 2 and 3 are read in this fixed order after the period choice.
        BACnetList<BACnetTimeValue> timeValues = decoder.forContext(2).decode(ListPropertyType.instanceOf(TimeValuePropertyType.instance));

        BACnetUnsigned eventPriority = decoder.forContext(3).decode(UnsignedPropertyType.instance);

        if (period != null)
        {
            return new BACnetSpecialEvent(period, timeValues, eventPriority);
        }
        else
        {
            return new BACnetSpecialEvent(periodReference, timeValues, eventPriority);
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetSpecialEvent value) throws CommException, EncodeDecodeException
    {
        switch (value.getPeriodChoice())
        {
            case period:
                encoder.forContext(0).encode(CalendarEntryPropertyType.instance, value.getPeriod());
                break;
            case periodReference:
                encoder.forContext(1).encode(ObjectIdentifierPropertyType.instance, value.getPeriodReference());
                break;
            default:
                // An unhandled period choice throws before anything is written.
                throw new IllegalArgumentException("Unhandled choice "+value.getPeriodChoice());
        }

        encoder.forContext(2).encode(ListPropertyType.instanceOf(TimeValuePropertyType.instance), value.getTimeValues());

        encoder.forContext(3).encode(UnsignedPropertyType.instance, value.getEventPriority());
    }
}
