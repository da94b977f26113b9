/*
 * Packs an object type and an instance number into one int and unpacks them on demand; that int is
 * the only state and serves directly as equality and hash.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.object.ObjectType;

/**
 * A BACnet object identifier: 10 bits of object type above 22 bits of instance number.
 */
public class BACnetObjectIdentifier implements BACnetAny {
    private final int objectId;

    /**
     * Takes an already packed number without checks; every int splits into some type and instance.
     */
    public BACnetObjectIdentifier(int objectId) {
        this.objectId = objectId;
    }

    /**
     * For example, type 8 with instance 1234 gives (8 << 22) | 1234 = 33554432 + 1234 = 33555666;
     * the range checks keep each part inside its own bit field.
     */
    public BACnetObjectIdentifier(short type, int instance) {
        if (type < 0 || type > 1023)
            throw new IllegalArgumentException("Object type must be 0 to 1023, not " + type);
        if (instance < 0 || instance > 4194303)
            throw new IllegalArgumentException("Instance must be 0 to 4194303, not " + instance);
        this.objectId = (type << 22) | instance;
    }

    public BACnetObjectIdentifier(ObjectType type, int instance) {
        this(type.getNumber(), instance);
    }

    /** The identifier as one number. */
    public int getObjectId() {
        return objectId;
    }

    public short getTypeNumber() {
        // The unsigned shift and the mask recover types above 511, whose top bit makes the packed
        // int negative.
        return (short) ((objectId >>> 22) & 0x3FF);
    }

    public int getInstance() {
        return objectId & 0x3FFFFF;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BACnetObjectIdentifier && objectId == ((BACnetObjectIdentifier) o).objectId;
    }

    @Override
    public int hashCode() {
        return objectId;
    }

    @Override
    public String toString() {
        return "BACnetObjectIdentifier{" + getTypeNumber() + ':' + getInstance() + '}';
    }
}
