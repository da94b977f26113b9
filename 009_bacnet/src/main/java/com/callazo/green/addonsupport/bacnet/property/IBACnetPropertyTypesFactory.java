/*
 * Declares one factory method per BACnet data kind, each returning the PropertyType that encodes
 * and decodes values of that kind, plus arrayOf and listOf for containers of a given element type.
 * BACnetPropertyTypes calls each kind method once when it loads and republishes the results as
 * constants, so through that class each kind has one shared instance. This matters because
 * property definitions compare their types by reference.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;

/**
 * Gives the property type of each BACnet data kind.
 */
public interface IBACnetPropertyTypesFactory {
    /**
     * Each of the twenty-five kind methods has a constant of the same name in BACnetPropertyTypes;
     * a new data kind needs both a method here and a constant there to be reachable through that
     * class.
     */
    PropertyType<BACnetString> string();

    PropertyType<BACnetBoolean> bool();

    PropertyType<BACnetReal> real();

    /**
     * doubleReal and real are separate kinds, yielding BACnetDouble and BACnetReal values
     * respectively.
     */
    PropertyType<BACnetDouble> doubleReal();

    PropertyType<BACnetInteger> integer();

    PropertyType<BACnetEnumerated> enumerated();

    PropertyType<BACnetDate> date();

    PropertyType<BACnetTime> time();

    PropertyType<BACnetDateTime> dateTime();

    PropertyType<BACnetDateRange> dateRange();

    PropertyType<BACnetWeekNDay> weekNDay();

    PropertyType<BACnetCalendarEntry> calendarEntry();

    PropertyType<BACnetDailySchedule> dailySchedule();

    PropertyType<BACnetSpecialEvent> specialEvent();

    PropertyType<BACnetTimeValue> timeValue();

    /**
     * unsigned, integer and enumerated are distinct kinds, each with its own value class.
     */
    PropertyType<BACnetUnsigned> unsigned();

    /**
     * objectIdentifier, objectType and propertyIdentifier give value types for data of those
     * kinds; they are not property identifiers themselves.
     */
    PropertyType<BACnetObjectIdentifier> objectIdentifier();

    PropertyType<BACnetObjectType> objectType();

    PropertyType<BACnetPropertyIdentifier> propertyIdentifier();

    PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference();

    PropertyType<BACnetStatusFlags> statusFlags();

    PropertyType<BACnetReliability> reliability();

    PropertyType<BACnetOctetString> octetString();

    PropertyType<BACnetBitString> bitString();

    /**
     * anyPrimitive is typed with BACnetAny itself rather than with a specific value class.
     */
    PropertyType<BACnetAny> anyPrimitive();

    <P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(PropertyType<P> type);

    <P extends BACnetAny> PropertyType<BACnetList<P>> listOf(PropertyType<P> type);
}
