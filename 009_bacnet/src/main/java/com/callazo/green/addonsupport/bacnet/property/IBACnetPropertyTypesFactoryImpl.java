/*
 * Supplies the PropertyType used to encode and decode each BACnet data kind. Every fixed getter
 * returns the static instance field of its PropertyType class, so repeated calls give every caller
 * the same object. arrayOf and listOf pass an element type to the container class's instanceOf and
 * return its result. BACnetPropertyConfig registers this class as a singleton Spring bean.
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
import com.callazo.green.addonsupport.bacnet.property.impl.AnyPrimitivePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.ArrayPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.BitStringPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.BooleanPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.CalendarEntryPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.DailySchedulePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.DatePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.DateRangePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.DateTimePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.DeviceObjectPropertyReferencePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.DoublePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.EnumeratedPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.IntegerPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.ListPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.ObjectIdentifierPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.ObjectTypePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.OctetStringPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.PropertyIdentifierPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.RealPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.ReliabilityPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.SpecialEventPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.StatusFlagsPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.StringPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.TimePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.TimeValuePropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.UnsignedPropertyType;
import com.callazo.green.addonsupport.bacnet.property.impl.WeekNDayPropertyType;

public class IBACnetPropertyTypesFactoryImpl implements IBACnetPropertyTypesFactory {

    /**
     * The returned object is shared by all callers, as with every other fixed getter here, so any
     * state it held would be seen everywhere.
     */
    @Override
    public PropertyType<BACnetString> string() {
        return StringPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetBoolean> bool() {
        return BooleanPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetReal> real() {
        return RealPropertyType.instance;
    }

    /**
     * Named to match the Encoder and Decoder methods doubleReal, which carry a double, while real
     * carries a float.
     */
    @Override
    public PropertyType<BACnetDouble> doubleReal() {
        return DoublePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetInteger> integer() {
        return IntegerPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetEnumerated> enumerated() {
        return EnumeratedPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetDate> date() {
        return DatePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetTime> time() {
        return TimePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetDateTime> dateTime() {
        return DateTimePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetDateRange> dateRange() {
        return DateRangePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetWeekNDay> weekNDay() {
        return WeekNDayPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetCalendarEntry> calendarEntry() {
        return CalendarEntryPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetDailySchedule> dailySchedule() {
        return DailySchedulePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetSpecialEvent> specialEvent() {
        return SpecialEventPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetTimeValue> timeValue() {
        return TimeValuePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetUnsigned> unsigned() {
        return UnsignedPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetObjectIdentifier> objectIdentifier() {
        return ObjectIdentifierPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetObjectType> objectType() {
        return ObjectTypePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetPropertyIdentifier> propertyIdentifier() {
        return PropertyIdentifierPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference() {
        return DeviceObjectPropertyReferencePropertyType.instance;
    }

    @Override
    public PropertyType<BACnetStatusFlags> statusFlags() {
        return StatusFlagsPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetReliability> reliability() {
        return ReliabilityPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetOctetString> octetString() {
        return OctetStringPropertyType.instance;
    }

    @Override
    public PropertyType<BACnetBitString> bitString() {
        return BitStringPropertyType.instance;
    }

    /**
     * Typed as BACnetAny rather than one subtype, so callers receive values only as the common
     * base type.
     */
    @Override
    public PropertyType<BACnetAny> anyPrimitive() {
        return AnyPrimitivePropertyType.instance;
    }

    /**
     * Unlike the fixed getters, the result depends on the element type, which instanceOf receives
     * unchanged.
     */
    @Override
    public <P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(PropertyType<P> type) {
        return ArrayPropertyType.instanceOf(type);
    }

    /**
     * Same pattern as arrayOf, producing a BACnetList of the given element type.
     */
    @Override
    public <P extends BACnetAny> PropertyType<BACnetList<P>> listOf(PropertyType<P> type) {
        return ListPropertyType.instanceOf(type);
    }
}
