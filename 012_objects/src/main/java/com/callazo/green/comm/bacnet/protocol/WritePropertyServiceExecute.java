package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * WriteProperty (clause 15.9): [0] object, [1] property, [2] array index (optional),
 * [3] { value }, [4] priority (optional, 1..16). A value that is not of the property's type is
 * refused with invalid-data-type.
 */
public class WritePropertyServiceExecute implements IBACnetServiceExecutor {
    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        int objid = in.decodeObjectId(0);
        int propid = in.decodeEnumerated(1);
        int index = in.isContext(2) ? in.decodeUnsigned(2) : -1;
        in.decodeOpen(3);
        ASNBuffer value = in.extractUntilClose(3);
        int priority = in.isContext(4) ? in.decodeUnsigned(4) : -1;
        if (priority == 0 || priority > 16)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, "Priority " + priority);
        write(server.getObject(objid), new BACnetPacket(request.getSource(), request.getServiceChoice(), value), propid, index, priority);
        return null;
    }

    /** Has the object decode the value; a value it cannot decode is of the wrong type. */
    static void write(IBACnetObject obj, BACnetPacket value, int propid, int index, int priority) throws CommException {
        try {
            synchronized (obj) {
                obj.decodeProperty(value, propid, index, priority);
            }
        } catch (BACnetException e) {
            throw e;
        } catch (CommException e) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATA_TYPE,
                    null, -1, obj.getObjid(), propid, index, priority);
        }
    }
}
