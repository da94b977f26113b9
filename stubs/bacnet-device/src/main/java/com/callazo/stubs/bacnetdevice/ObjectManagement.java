// Stand-in part: CreateObject and DeleteObject of the BACnet/IP field device stand-in.
package com.callazo.stubs.bacnetdevice;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

/**
 * CreateObject (clause 15.3): [0] { [0] object type, or [1] object identifier }, [1] { initial
 * values: [0] property, [1] index, [2] { value }, [3] priority } (optional); an object of a type
 * alone gets the lowest free instance from 1, and its name is "type_instance" unless an initial
 * value names it. Answered with the new object's identifier. DeleteObject (clause 15.4): the
 * object identifier; the device object itself can't be deleted.
 */
class ObjectManagement {
    private final BACnetDeviceStandIn device;

    ObjectManagement(BACnetDeviceStandIn device) {
        this.device = device;
    }

    void create(ASNBuffer in, ASNBuffer ack) throws CommException, FieldServices.Refused {
        in.decodeOpen(0);
        int type;
        int instance = -1;
        if (in.isContext(0)) {
            type = in.decodeEnumerated(0);
        } else {
            int objid = in.decodeObjectId(1);
            type = objid >>> 22;
            instance = objid & 0x3FFFFF;
        }
        in.decodeClose(0);
        if (type == 8)
            throw new FieldServices.Refused(1, 4); // object, dynamic-creation-not-supported
        int objid;
        synchronized (device) {
            if (instance < 0) {
                instance = 1;
                while (device.hasObject(BACnetDeviceStandIn.objid(type, instance)))
                    instance++;
            }
            objid = BACnetDeviceStandIn.objid(type, instance);
            if (device.hasObject(objid))
                throw new FieldServices.Refused(1, 25); // object, object-identifier-already-exists
            String name = type + "_" + instance;
            java.util.Map<Integer, byte[]> values = new java.util.LinkedHashMap<>();
            if (in.isOpen(1)) {
                in.decodeOpen(1);
                while (!in.isClose(1)) {
                    int propid = in.decodeEnumerated(0);
                    if (in.isContext(1))
                        in.decodeUnsigned(1);
                    in.decodeOpen(2);
                    byte[] value = in.extractUntilClose(2).getData();
                    if (in.isContext(3))
                        in.decodeUnsigned(3);
                    if (propid == BACnetDeviceStandIn.PROP_OBJECT_NAME)
                        name = new ASNBuffer(value).decodeCharacterString(-1);
                    else
                        values.put(propid, value);
                }
                in.decodeClose(1);
            }
            device.addObject(objid, name);
            for (java.util.Map.Entry<Integer, byte[]> v : values.entrySet())
                device.setProperty(objid, v.getKey(), v.getValue());
        }
        ack.encodeObjectId(-1, objid);
    }

    void delete(ASNBuffer in) throws CommException, FieldServices.Refused {
        int objid = in.decodeObjectId(-1);
        if (objid == device.getDeviceId())
            throw new FieldServices.Refused(1, 23); // object, object-deletion-not-permitted
        if (!device.removeObject(objid))
            throw new FieldServices.Refused(1, 31); // object, unknown-object
    }
}
