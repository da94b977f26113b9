/*
 * Names one property of one object, or a single array element of it, together with the device that
 * holds the object. The three-argument constructor works like the four-argument one with a null
 * array index. All four parts are compared, hashed and printed, and any of them may be null.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * A BACnetDeviceObjectPropertyReference: an object, one of its properties (an element of it when
 * the array index is not null) and the device holding it (instance 4194303 when the reference names
 * no device).
 */
public class BACnetDeviceObjectPropertyReference implements BACnetAny {
    private final BACnetObjectIdentifier objectIdentifier;
    private final BACnetPropertyIdentifier propertyIdentifier;
    /**
     * Null means the whole property; this is a different reference from any index value, including
     * 0.
     */
    private final BACnetUnsigned arrayIndex;
    private final BACnetObjectIdentifier deviceIdentifier;

    /**
     * Refers to the whole property, so the array index is left null.
     */
    public BACnetDeviceObjectPropertyReference(BACnetObjectIdentifier objectIdentifier, BACnetPropertyIdentifier propertyIdentifier,
                                               BACnetObjectIdentifier deviceIdentifier) {
        this(objectIdentifier, propertyIdentifier, null, deviceIdentifier);
    }

    public BACnetDeviceObjectPropertyReference(BACnetObjectIdentifier objectIdentifier, BACnetPropertyIdentifier propertyIdentifier,
                                               BACnetUnsigned arrayIndex, BACnetObjectIdentifier deviceIdentifier) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.arrayIndex = arrayIndex;
        this.deviceIdentifier = deviceIdentifier;
    }

    public BACnetObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public BACnetPropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public BACnetUnsigned getArrayIndex() {
        return arrayIndex;
    }

    public BACnetObjectIdentifier getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetDeviceObjectPropertyReference)) return false;
        BACnetDeviceObjectPropertyReference r = (BACnetDeviceObjectPropertyReference) o;
        // Two references match only when all four parts match, with null matching only null, so a
        // reference without an index never equals one with index 0.
        return Objects.equals(objectIdentifier, r.objectIdentifier) && Objects.equals(propertyIdentifier, r.propertyIdentifier)
                && Objects.equals(arrayIndex, r.arrayIndex) && Objects.equals(deviceIdentifier, r.deviceIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectIdentifier, propertyIdentifier, arrayIndex, deviceIdentifier);
    }

    @Override
    public String toString() {
        return "BACnetDeviceObjectPropertyReference{" + objectIdentifier + ", " + propertyIdentifier + ", " + arrayIndex + ", " + deviceIdentifier + '}';
    }
}
