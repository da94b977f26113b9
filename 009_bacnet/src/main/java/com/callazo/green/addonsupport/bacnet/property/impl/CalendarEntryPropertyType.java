/*
 * Encodes and decodes a BACnet calendar entry: a choice between a date, a date range and a
 * week-and-day pattern, selected by context tag number. Decoding reads the choice context and
 * delegates the body to the matching property type. Encoding writes the body under the same
 * context number. A dated-weekly entry, context 14, is read through the private
 * DatedWeeklyPropertyType and yields an entry carrying none of the three values.
 */
package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.comm.CommException;

public class CalendarEntryPropertyType extends ComplexPropertyType<BACnetCalendarEntry> {

    public static final CalendarEntryPropertyType instance = new CalendarEntryPropertyType();

    private CalendarEntryPropertyType()
    {
    }

    @Override
    public BACnetCalendarEntry decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        BACnetCalendarEntry ce;
        // Context numbers: 0 is a date, 1 a date range, 2 a week-and-day, and 14 a dated weekly.
        // Numbers 0 to 2 must stay in step with encodeComplex.
        switch(decoder.getChoiceContext())
        {
            case 0:
                ce = new BACnetCalendarEntry(decoder.decode(DatePropertyType.instance));
                break;
            case 1:
                ce = new BACnetCalendarEntry(decoder.decode(DateRangePropertyType.instance));
                break;
            case 2:
                ce = new BACnetCalendarEntry(decoder.decode(WeekNDayPropertyType.instance));
                break;
            case 14: //dated weekly
                // parsed so it can be consumed, but its content is discarded
                decoder.decode(DatedWeeklyPropertyType.instance);
                // The (Void) cast selects the constructor overload that takes Void.
                ce = new BACnetCalendarEntry((Void)null);
                break;
            // Any other context number aborts with IllegalArgumentException, not CommException.
            default:
                throw new IllegalArgumentException("Unexpected context: " + decoder.getChoiceContext());
        }
        return ce;
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetCalendarEntry value) throws CommException, EncodeDecodeException
    {
        // Only the date, dateRange and weekNDay choices can be written, under contexts 0, 1 and 2
        // respectively.
        switch(value.getChoice())
        {
            case date:
                encoder.forContext(0).encode(DatePropertyType.instance, value.getDate());
                break;
            case dateRange:
                encoder.forContext(1).encode(DateRangePropertyType.instance, value.getDateRange());
                break;
            case weekNDay:
                encoder.forContext(2).encode(WeekNDayPropertyType.instance, value.getWeekNDay());
                break;
            // Any other choice throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unhandled choice " + value.getChoice());
        }
    }

    /**
     * Used only by decodeComplex for context 14. It reads a start date, an end date and a bit
     * string, and builds no value.
     */
    private static class DatedWeeklyPropertyType extends ComplexPropertyType<BACnetAny>
    {
        public static final DatedWeeklyPropertyType instance = new DatedWeeklyPropertyType();
        private DatedWeeklyPropertyType() { }

        @Override
        public BACnetAny decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
        {
            // start date, end date, then the days of the week it is active for
            decoder.decode(DatePropertyType.instance);
            decoder.decode(DatePropertyType.instance);
            decoder.bitString();
            // Returns null, which decodeComplex ignores.
            return null;
        }

        @Override
        public void encodeComplex(EncodingContext encoder, BACnetAny value) throws CommException, EncodeDecodeException
        {
            // Writing is not supported. The outer encodeComplex never calls it.
            throw new UnsupportedOperationException("Not supported");
        }
    }
}
