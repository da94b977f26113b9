/*
 * Exposes one shared PropertyType for each BACnet data kind, all obtained once from a single
 * factory when the class loads, plus array and list types built from an element type.
 * createDefinition pairs a type with a PropertyIdentifier into a PropertyDefinition, and two
 * definitions are equal only when the identifier numbers match and the type is the very same
 * object. Callers should therefore take types from these constants, not from separate factory
 * calls.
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

import org.jetbrains.annotations.NotNull;

/**
 * The property types of the BACnet data kinds, and definitions of properties made from them.
 */
public final class BACnetPropertyTypes {
    /**
     * Declared before the constants because static fields initialize in source order; moved below
     * them, factory would still be null when the first constant calls it, and class loading would
     * fail.
     */
    private static final IBACnetPropertyTypesFactory factory = new IBACnetPropertyTypesFactoryImpl();

    /**
     * Each constant is fetched once, so every user of this class shares a single instance per
     * kind, which is what the identity check in Definition.equals relies on.
     */
    public static final PropertyType<BACnetString> string = factory.string();
    public static final PropertyType<BACnetBoolean> bool = factory.bool();
    public static final PropertyType<BACnetReal> real = factory.real();
    public static final PropertyType<BACnetDouble> doubleReal = factory.doubleReal();
    public static final PropertyType<BACnetInteger> integer = factory.integer();
    public static final PropertyType<BACnetEnumerated> enumerated = factory.enumerated();
    public static final PropertyType<BACnetDate> date = factory.date();
    public static final PropertyType<BACnetTime> time = factory.time();
    public static final PropertyType<BACnetDateTime> dateTime = factory.dateTime();
    public static final PropertyType<BACnetDateRange> dateRange = factory.dateRange();
    public static final PropertyType<BACnetWeekNDay> weekNDay = factory.weekNDay();
    public static final PropertyType<BACnetCalendarEntry> calendarEntry = factory.calendarEntry();
    public static final PropertyType<BACnetDailySchedule> dailySchedule = factory.dailySchedule();
    public static final PropertyType<BACnetSpecialEvent> specialEvent = factory.specialEvent();
    public static final PropertyType<BACnetTimeValue> timeValue = factory.timeValue();
    public static final PropertyType<BACnetUnsigned> unsigned = factory.unsigned();
    public static final PropertyType<BACnetObjectIdentifier> objectIdentifier = factory.objectIdentifier();
    public static final PropertyType<BACnetObjectType> objectType = factory.objectType();
    public static final PropertyType<BACnetPropertyIdentifier> propertyIdentifier = factory.propertyIdentifier();
    public static final PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference = factory.deviceObjectPropertyReference();
    public static final PropertyType<BACnetStatusFlags> statusFlags = factory.statusFlags();
    public static final PropertyType<BACnetReliability> reliability = factory.reliability();
    public static final PropertyType<BACnetOctetString> octetString = factory.octetString();
    public static final PropertyType<BACnetBitString> bitString = factory.bitString();
    public static final PropertyType<BACnetAny> anyPrimitive = factory.anyPrimitive();

    /**
     * Private: the class holds only static members.
     */
    private BACnetPropertyTypes() {
    }

    /**
     * Delegates every call to the factory; whether two calls with one element type return the same
     * object depends on the factory, so keep the result when definitions built from it must
     * compare equal.
     */
    public static <P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(PropertyType<P> type) {
        return factory.arrayOf(type);
    }

    /**
     * Like arrayOf, but for list types.
     */
    public static <P extends BACnetAny> PropertyType<BACnetList<P>> listOf(PropertyType<P> type) {
        return factory.listOf(type);
    }

    /** The definition of the property with this identifier and type. */
    @NotNull
    public static <P extends BACnetAny> PropertyDefinition<P> createDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier identifier) {
        // Each call makes a new Definition; calling createDefinition(real, presentValue) twice
        // gives two objects that are equal and hash alike.
        return new Definition<P>(type, identifier);
    }

    private static final class Definition<P extends BACnetAny> implements PropertyDefinition<P> {
        private final PropertyType<P> type;
        private final PropertyIdentifier identifier;

        private Definition(PropertyType<P> type, PropertyIdentifier identifier) {
            this.type = type;
            this.identifier = identifier;
        }

        @NotNull
        @Override
        public PropertyIdentifier getIdentifier() {
            return identifier;
        }

        @NotNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends BACnetAny> PropertyType<T> getType() {
            // The double cast through a wildcard only silences the generic check and tests nothing
            // at run time, so a caller asking for the wrong value class gets a ClassCastException
            // later, where a decoded value is used.
            return (PropertyType<T>) (PropertyType<?>) type;
        }

        @Override
        public boolean equals(Object o) {
            // Only other Definitions can match, so a different PropertyDefinition implementation
            // with the same identifier and type is never equal to this one.
            if (!(o instanceof Definition)) return false;
            Definition<?> d = (Definition<?>) o;
            // Types compare by reference: two results of arrayOf(real) count as the same type only
            // if they are one object.
            return identifier.equals(d.identifier) && type == d.type;
        }

        @Override
        public int hashCode() {
            // identityHashCode agrees with the reference comparison in equals, so equal
            // definitions always hash alike.
            return identifier.hashCode() * 31 + System.identityHashCode(type);
        }

        @Override
        public String toString() {
            // Only the identifier is printed, so definitions of one property with different types
            // look identical in logs.
            return identifier.toString();
        }
    }
}
