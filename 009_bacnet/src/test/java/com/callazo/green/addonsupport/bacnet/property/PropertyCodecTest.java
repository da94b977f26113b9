/*
 * Encodes values of the BACnetPropertyTypes through EncodingContext into an ASNBuffer, compares
 * the octets with fixed expected arrays, and decodes them back through DecodingContext. Encoding
 * needs a Context, which supplies the string encoding and is built here from a BACnetIPConnection
 * that is never connected; decoding reads from a buffer alone. The tests cover primitives, signed
 * and wide numbers, schedule special events, device object property references, strings in
 * different encodings, values of any primitive type and the failures on wrong or short data.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.config.BACnetStringEncoding;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;
import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.impl.DateUtil;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.serviceframework.Service;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BACnet type codecs: values encoded by the property types through the ASN.1 buffer, compared
 * with the encodings of ANSI/ASHRAE 135 clause 20.2, and decoded back.
 */
class PropertyCodecTest {
    /**
     * encode reads its string encoding from this context; the string test changes it.
     */
    private final Context context = newContext();

    /**
     * Static, so a Context can be made without a test instance; the connection is never connected
     * and only supplies the client service, with local network 0.
     */
    static Context newContext() {
        BACnetIPConnection conn = new BACnetIPConnection("codec", "codec", 0, 1, 24,
                new InetSocketAddress("127.0.0.1", 0), new InetSocketAddress("127.0.0.1", 47808));
        return new Context(new BACnetEnvironment() {
            public Service getClientService() {
                return conn.getClientService();
            }

            public int getLocalNetworkNumber() {
                return 0;
            }
        });
    }

    private <P extends BACnetAny> byte[] encode(PropertyType<P> type, P value) throws Exception {
        // A capacity of 8 is smaller than some encodings here, such as the ten octets of the
        // 64-bit unsigned, so the buffer has to grow; getData returns the octets written.
        ASNBuffer buffer = new ASNBuffer(8);
        new EncodingContext(context, buffer).encode(type, value);
        return buffer.getData();
    }

    private static <P extends BACnetAny> P decode(PropertyType<P> type, byte[] bytes) throws Exception {
        // Decoding has no Context, so a string's character set must come from the octets
        // themselves.
        return new DecodingContext(new ASNBuffer(bytes)).decode(type);
    }

    /**
     * Takes ints so octets above 0x7F can be written without casts; each is cut to its low eight
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void primitivesEncodeAsTheStandardSays() throws Exception {
        // Unsigned 72 and integer 72 share the value octet 0x48 and differ only in the leading tag
        // octet.
        assertArrayEquals(bytes(0x21, 0x48), encode(BACnetPropertyTypes.unsigned, new BACnetUnsigned(72)));
        assertArrayEquals(bytes(0x44, 0x42, 0x90, 0x00, 0x00), encode(BACnetPropertyTypes.real, new BACnetReal(72.0f)));
        assertArrayEquals(bytes(0x31, 0x48), encode(BACnetPropertyTypes.integer, new BACnetInteger(72)));
        assertArrayEquals(bytes(0xC4, 0x00, 0x00, 0x00, 0x0F), encode(BACnetPropertyTypes.objectIdentifier, new BACnetObjectIdentifier((short) 0, 15)));
        // 24 January 1991, a Thursday, and 17:35:45.17
        BACnetDate date = new BACnetDate(DateUtil.toDateRule(new CJDateContent(1991, 1, 24, 4)));
        // Years are stored as an offset: 1991 gives 0x5B, which is 91, just as 2026 gives 126 in
        // the schedule test.
        assertArrayEquals(bytes(0xA4, 0x5B, 0x01, 0x18, 0x04), encode(BACnetPropertyTypes.date, date));
        BACnetTime time = new BACnetTime(DateUtil.toTimeRule(new CJTimeContent(17, 35, 45, 17)));
        // One octet per field: 0x11, 0x23, 0x2D and 0x11 are 17, 35, 45 and 17.
        assertArrayEquals(bytes(0xB4, 0x11, 0x23, 0x2D, 0x11), encode(BACnetPropertyTypes.time, time));
        // status flags: fault only; four bits, four unused
        assertArrayEquals(bytes(0x82, 0x04, 0x40), encode(BACnetPropertyTypes.statusFlags, new BACnetStatusFlags(false, true, false, false)));
        // The 0x00 ahead of the characters is the character-set octet; the string test shows 0x05
        // for ISO 8859-1 and 0x04 for UCS-2 in the same place.
        assertArrayEquals(bytes(0x74, 0x00, 'a', 'b', 'c'), encode(BACnetPropertyTypes.string, new BACnetString("abc")));

        // Decoding the same octets gives back equal values.
        assertEquals(new BACnetReal(72.0f), decode(BACnetPropertyTypes.real, bytes(0x44, 0x42, 0x90, 0x00, 0x00)));
        assertEquals(date, decode(BACnetPropertyTypes.date, bytes(0xA4, 0x5B, 0x01, 0x18, 0x04)));
        assertEquals(new BACnetStatusFlags(false, true, false, false), decode(BACnetPropertyTypes.statusFlags, bytes(0x82, 0x04, 0x40)));
    }

    @Test
    void numbersWidenAndKeepTheirSign() throws Exception {
        // -200 needs two octets in two's complement: 0xFF38 is 65336, and 65336 minus 65536 is
        // -200; decoding sign-extends it back.
        assertArrayEquals(bytes(0x32, 0xFF, 0x38), encode(BACnetPropertyTypes.integer, new BACnetInteger(-200)));
        assertEquals(new BACnetInteger(-200), decode(BACnetPropertyTypes.integer, bytes(0x32, 0xFF, 0x38)));
        // four octets with the top bit set are still a positive unsigned
        assertEquals(new BACnetUnsigned(4294967295L), decode(BACnetPropertyTypes.unsigned, bytes(0x24, 0xFF, 0xFF, 0xFF, 0xFF)));
        // 2^64 - 1 is above the largest long, so it is built as a BigInteger; it fills all eight
        // value octets and decodes back to an equal value.
        BACnetUnsigned max64 = new BACnetUnsigned(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
        byte[] encoded = encode(BACnetPropertyTypes.unsigned, max64);
        assertArrayEquals(bytes(0x25, 0x08, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), encoded);
        assertEquals(max64, decode(BACnetPropertyTypes.unsigned, encoded));
    }

    @Test
    void scheduleExceptionsRoundTripWithTheirContextTags() throws Exception {
        // Three special events, one per kind of period: a date range, a week-and-day entry and a
        // reference to object type 6 instance 3, all sharing one list of time values, one of which
        // is null.
        BACnetDate start = new BACnetDate(DateUtil.toDateRule(new CJDateContent(2026, 12, 24, 0)));
        BACnetDate end = new BACnetDate(DateUtil.toDateRule(new CJDateContent(2026, 12, 26, 0)));
        BACnetTime eight = new BACnetTime(DateUtil.toTimeRule(new CJTimeContent(8, 0, 0, 0)));
        BACnetList<BACnetTimeValue> tv = new BACnetList<>(Arrays.asList(
                new BACnetTimeValue(eight, new BACnetReal(21.5f)), new BACnetTimeValue(eight, BACnetNull.instance)));
        BACnetSpecialEvent holidays = new BACnetSpecialEvent(new BACnetCalendarEntry(new BACnetDateRange(start, end)), tv, new BACnetUnsigned(16));
        BACnetWeekNDay lastFriday = new BACnetWeekNDay(MonthRule.ANY, 1, WeekRule.LAST, 1, AnyRule.FIXED, DayOfWeek.FRIDAY);
        BACnetSpecialEvent fridays = new BACnetSpecialEvent(new BACnetCalendarEntry(lastFriday), tv, new BACnetUnsigned(5));
        BACnetSpecialEvent byCalendar = new BACnetSpecialEvent(new BACnetObjectIdentifier((short) 6, 3), tv, new BACnetUnsigned(1));
        BACnetArray<BACnetSpecialEvent> events = new BACnetArray<>(Arrays.asList(holidays, fridays, byCalendar));

        // arrayOf wraps the special-event type, so the whole array encodes and decodes in one
        // call.
        PropertyType<BACnetArray<BACnetSpecialEvent>> type = BACnetPropertyTypes.arrayOf(BACnetPropertyTypes.specialEvent);
        byte[] encoded = encode(type, events);
        // [0] period { [1] date range { start, end } } ...
        assertArrayEquals(bytes(0x0E, 0x1E, 0xA4, 126, 12, 24), Arrays.copyOf(encoded, 6));
        // the week-and-day entry: [0] { [2] octets month any, week last, Friday }
        int at = indexOf(encoded, bytes(0x0E, 0x2B, 0xFF, 0x06, 0x05, 0x0F));
        // Greater than zero because the holiday event comes first; indexOf gives -1 when the entry
        // is absent.
        assertTrue(at > 0, "weekNDay entry");

        BACnetArray<BACnetSpecialEvent> decoded = decode(type, encoded);
        // Equality over all three events shows each period kind and the null time value survive
        // the round trip, and the third keeps its object-reference choice.
        assertEquals(events, decoded);
        assertEquals(BACnetSpecialEvent.PeriodChoice.periodReference, decoded.get(2).getPeriodChoice());
    }

    @Test
    void deviceObjectPropertyReferenceKeepsItsArrayIndex() throws Exception {
        // [0] analog-input 15, [1] present-value, [2] index 3, [3] device 1234
        byte[] encoded = bytes(0x0C, 0x00, 0x00, 0x00, 0x0F, 0x19, 0x55, 0x29, 0x03, 0x3C, 0x02, 0x00, 0x04, 0xD2);
        // Decoding keeps the optional array index 3, and re-encoding reproduces the fourteen input
        // octets exactly.
        BACnetDeviceObjectPropertyReference reference = decode(BACnetPropertyTypes.deviceObjectPropertyReference, encoded);
        assertEquals(new BACnetUnsigned(3), reference.getArrayIndex());
        assertArrayEquals(encoded, encode(BACnetPropertyTypes.deviceObjectPropertyReference, reference));
    }

    /**
     * Returns the first offset where part occurs in data, or -1, so an entry can be found without
     * fixing its position in a longer encoding.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        return -1;
    }

    @Test
    void stringsUseTheEncodingOfTheContext() throws Exception {
        context.setEncoding(BACnetStringEncoding.ISO8859_1);
        // In ISO 8859-1 the accented letter takes the single octet 0xE9, so the two characters
        // plus the character-set octet make three octets.
        assertArrayEquals(bytes(0x73, 0x05, 0xE9, 't'), encode(BACnetPropertyTypes.string, new BACnetString("\u00e9t")));
        context.setEncoding(BACnetStringEncoding.ISO10646_UCS2);
        byte[] ucs2 = encode(BACnetPropertyTypes.string, new BACnetString("\u00e9"));
        // In UCS-2 the same letter takes two octets, 0x00 0xE9, and decoding without a context
        // still recovers it from the character-set octet.
        assertArrayEquals(bytes(0x73, 0x04, 0x00, 0xE9), ucs2);
        assertEquals(new BACnetString("\u00e9"), decode(BACnetPropertyTypes.string, ucs2));
    }

    @Test
    void anyPrimitiveFollowsTheApplicationTag() throws Exception {
        // The application tag alone picks the type: 0x21 decodes to an unsigned, and 0x00 to the
        // shared null instance.
        assertEquals(new BACnetUnsigned(72), decode(BACnetPropertyTypes.anyPrimitive, bytes(0x21, 0x48)));
        assertSame(BACnetNull.instance, decode(BACnetPropertyTypes.anyPrimitive, bytes(0x00)));
        // Whatever type 0x11 decodes to, re-encoding it gives back the same single octet.
        assertArrayEquals(bytes(0x11), encode(BACnetPropertyTypes.anyPrimitive, decode(BACnetPropertyTypes.anyPrimitive, bytes(0x11))));
        // a constructed value is no primitive
        assertThrows(IllegalArgumentException.class, () -> decode(BACnetPropertyTypes.anyPrimitive, bytes(0xDE, 0xDF)));
    }

    /**
     * Wrong tags, truncated data and unclosed lists all surface as the same EncodeDecodeException
     * type.
     */
    @Test
    void wrongOrShortDataFailsAsEncodeDecodeException() {
        // an unsigned where a real is expected
        assertThrows(EncodeDecodeException.class, () -> decode(BACnetPropertyTypes.real, bytes(0x21, 0x48)));
        // a real cut short
        assertThrows(EncodeDecodeException.class, () -> decode(BACnetPropertyTypes.real, bytes(0x44, 0x42, 0x90)));
        // a list without its closing tag
        assertThrows(EncodeDecodeException.class, () -> decode(BACnetPropertyTypes.dailySchedule, bytes(0x0E, 0xB4, 8, 0, 0, 0, 0x00)));
    }
}
