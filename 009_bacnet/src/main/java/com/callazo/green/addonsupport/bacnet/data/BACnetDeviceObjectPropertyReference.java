package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * A BACnetDeviceObjectPropertyReference: an object, one of its properties and the device holding
 * it (instance 4194303 when the reference names no device).
 */
public class BACnetDeviceObjectPropertyReference implements BACnetAny {
    private final BACnetObjectIdentifier objectIdentifier;
    private final BACnetPropertyIdentifier propertyIdentifier;
    private final BACnetObjectIdentifier deviceIdentifier;

    public BACnetDeviceObjectPropertyReference(BACnetObjectIdentifier objectIdentifier, BACnetPropertyIdentifier propertyIdentifier,
                                               BACnetObjectIdentifier deviceIdentifier) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.deviceIdentifier = deviceIdentifier;
    }

    public BACnetObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public BACnetPropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public BACnetObjectIdentifier getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BACnetDeviceObjectPropertyReference)) return false;
        BACnetDeviceObjectPropertyReference r = (BACnetDeviceObjectPropertyReference) o;
        return Objects.equals(objectIdentifier, r.objectIdentifier) && Objects.equals(propertyIdentifier, r.propertyIdentifier)
                && Objects.equals(deviceIdentifier, r.deviceIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectIdentifier, propertyIdentifier, deviceIdentifier);
    }

    @Override
    public String toString() {
        return "BACnetDeviceObjectPropertyReference{" + objectIdentifier + ", " + propertyIdentifier + ", " + deviceIdentifier + '}';
    }
}
