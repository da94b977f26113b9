/*
 * Holds one object, property and index reference to a property of the local device, and moves it
 * between forms: settings text through parse, and the tagged encoding through encode and decode.
 * read resolves the reference against the device's local objects and returns the property's
 * current encoding as bytes.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;

/**
 * A reference to a property of an object of this device (BACnetDeviceObjectPropertyReference
 * without a device): [0] object, [1] property, [2] array index (optional). As a setting it is
 * written "type:instance/property" or "type:instance/property[index]", e.g. "2:1/85".
 */
class PropertyReference {
    final int objid;
    final int propid;
    /**
     * -1 means no array index: encode then omits tag 2, toString omits the brackets, and read
     * passes -1 to encodeProperty for the whole property.
     */
    final int index;

    PropertyReference(int objid, int propid, int index) {
        this.objid = objid;
        this.propid = propid;
        this.index = index;
    }

    static PropertyReference parse(String text) {
        text = text.trim();
        int colon = text.indexOf(':');
        int slash = text.indexOf('/');
        int bracket = text.indexOf('[');
        // Trimmed pieces between the separators; e.g. "2:1/85[3]" gives type 2, instance 1,
        // property 85 and index 3, and without brackets the property runs to the end and the index
        // is -1. A missing ':' or '/' or a non-number makes substring or parseInt throw.
        int type = Integer.parseInt(text.substring(0, colon).trim());
        int instance = Integer.parseInt(text.substring(colon + 1, slash).trim());
        int propid = Integer.parseInt(text.substring(slash + 1, bracket < 0 ? text.length() : bracket).trim());
        int index = bracket < 0 ? -1 : Integer.parseInt(text.substring(bracket + 1, text.indexOf(']')).trim());
        return new PropertyReference(BACnet.makeObjid(type, instance), propid, index);
    }

    @Override
    public String toString() {
        return BACnet.intToDisplayString(objid) + "/" + propid + (index >= 0 ? "[" + index + "]" : "");
    }

    void encode(BACnetPacket p) {
        p.encodeObjectId(0, objid);
        p.encodeEnumerated(1, propid);
        if (index >= 0)
            p.encodeUnsigned(2, index);
    }

    static PropertyReference decode(BACnetPacket p) throws CommException {
        int objid = p.decodeObjectId(0);
        int propid = p.decodeEnumerated(1);
        // The array index tag is optional, so its absence is read as -1.
        int index = p.getAsnBuffer().isContext(2) ? p.decodeUnsigned(2) : -1;
        if (p.getAsnBuffer().isContext(3))
            p.decodeObjectId(3); // the device: only this device's objects are reached
        return new PropertyReference(objid, propid, index);
    }

    /** The encoded value of the property now; errors tell why it cannot be read. */
    byte[] read(BACnetDeviceSpec device) throws CommException {
        IBACnetObject obj = device == null ? null : device.getLocalObject(objid);
        // A null device and an object not found locally both give the same unknown-object error.
        if (obj == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null);
        // A packet with no peer, used only as an encoding buffer for the object's own
        // encodeProperty.
        BACnetPacket p = new BACnetPacket(null, 0, new ASNBuffer(16));
        // Locks the object, the same monitor its synchronized methods use, so the encoding sees a
        // consistent state; errors from encodeProperty, such as an unknown property, pass to the
        // caller.
        synchronized (obj) {
            obj.encodeProperty(p, propid, index);
        }
        return p.getAsnBuffer().getData();
    }
}
