/*
 * Pairs one object identifier with one property definition so the pair can serve as a hash key;
 * equality and hash come from both parts, and toString prints them as object/property.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

/**
 * A map key: one property of one object.
 */
public final class ObjectPropertyPair {
    private final BACnetObjectIdentifier object;
    private final PropertyDefinition property;

    public ObjectPropertyPair(BACnetObjectIdentifier object, PropertyDefinition property) {
        this.object = object;
        this.property = property;
    }

    public BACnetObjectIdentifier getObject() {
        return object;
    }

    public PropertyDefinition getProperty() {
        return property;
    }

    /**
     * Neither field may be null, since equals and hashCode call methods on both; because the class
     * is final, a subclass instance can never match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectPropertyPair)) return false;
        ObjectPropertyPair p = (ObjectPropertyPair) o;
        return object.equals(p.object) && property.equals(p.property);
    }

    @Override
    public int hashCode() {
        return object.hashCode() * 31 + property.hashCode();
    }

    @Override
    public String toString() {
        return object + "/" + property;
    }
}
