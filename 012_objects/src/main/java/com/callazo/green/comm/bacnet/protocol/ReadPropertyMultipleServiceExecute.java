/*
 * Answers ReadPropertyMultiple one object specification at a time. Each requested property of an
 * object is read into its own small packet and copied into the acknowledgement as a value or as an
 * error entry. The shorthand lists all, required and optional are expanded from the object's own
 * property lists, and an object that cannot be found turns each of its requested properties into
 * an error instead of failing the whole request.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

import java.util.ArrayList;
import java.util.List;

/**
 * ReadPropertyMultiple (clause 15.7): for each object [0] object, [1] { [0] property, [1] index
 * (optional) ... }. Property 8 (all), 105 (required) and 80 (optional) stand for those lists of
 * the object. Each property is answered with [4] { value } or, when it cannot be read,
 * [5] { error class, error code }; an unknown object answers each of its properties with an error.
 */
public class ReadPropertyMultipleServiceExecute implements IBACnetServiceExecutor {
    /**
     * Special property identifiers that stand for a whole list of the object's properties rather
     * than a single one.
     */
    public static final int PROP_ALL = 8;
    public static final int PROP_OPTIONAL = 80;
    public static final int PROP_REQUIRED = 105;

    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        BACnetPacket ack = new BACnetPacket(request.getSource(), request.getServiceChoice(), new ASNBuffer(256));
        // A do-while, so at least one object specification is read; the loop repeats while the
        // request has octets left.
        do {
            int objid = in.decodeObjectId(0);
            List<int[]> asked = new ArrayList<>();
            in.decodeOpen(1);
            while (!in.isClose(1)) {
                int propid = in.decodeEnumerated(0);
                int index = in.isContext(1) ? in.decodeUnsigned(1) : -1;
                asked.add(new int[]{propid, index});
            }
            in.decodeClose(1);

            // A missing object does not end the request: its error is kept and written for each
            // property asked of it.
            IBACnetObject obj = null;
            BACnetErrorException objectError = null;
            try {
                obj = server.getObject(objid);
            } catch (BACnetErrorException e) {
                objectError = e;
            }
            // A found object replies with its own identifier, so a wildcard device request is
            // answered with the device's real identifier; an unknown one echoes what was asked.
            ack.encodeObjectId(0, obj != null ? obj.getObjid() : objid);
            ack.encodeOpen(1);
            for (int[] a : asked) {
                if (obj == null) {
                    encodeError(ack, a[0], a[1], objectError);
                    continue;
                }
                // The requested index applies only to the property named itself. For example, all
                // with index 2 reads every listed property whole, with index -1.
                for (int propid : expand(obj, a[0]))
                    encodeOne(ack, obj, propid, propid == a[0] ? a[1] : -1);
            }
            ack.encodeClose(1);
        } while (in.hasMore());
        return ack.getAsnBuffer();
    }

    private static int[] expand(IBACnetObject obj, int propid) {
        short[] list;
        if (propid == PROP_ALL)
            list = BACnet.concatArrays(obj.getRequiredPropids(), obj.getOptionalPropids());
        else if (propid == PROP_REQUIRED)
            list = obj.getRequiredPropids();
        else if (propid == PROP_OPTIONAL)
            list = obj.getOptionalPropids();
        else
            return new int[]{propid};
        int[] ids = new int[list.length];
        for (int i = 0; i < list.length; i++)
            ids[i] = list[i] & 0xFFFF;
        return ids;
    }

    private static void encodeOne(BACnetPacket ack, IBACnetObject obj, int propid, int index) throws CommException {
        // The value is encoded into a separate packet, so a read that fails part-way leaves no
        // partial octets in the acknowledgement.
        BACnetPacket value = new BACnetPacket(null, 0, new ASNBuffer(64));
        try {
            synchronized (obj) {
                obj.encodeProperty(value, propid, index);
            }
        } catch (BACnetErrorException e) {
            encodeError(ack, propid, index, e);
            return;
        }
        // The property identifier [2], the optional index [3] and then the value inside [4];
        // encodeError writes the same header with [5] for the error.
        ack.encodeEnumerated(2, propid);
        if (index >= 0)
            ack.encodeUnsigned(3, index);
        ack.encodeOpen(4);
        ack.encodeRaw(value.getAsnBuffer().getData());
        ack.encodeClose(4);
    }

    private static void encodeError(BACnetPacket ack, int propid, int index, BACnetErrorException e) {
        ack.encodeEnumerated(2, propid);
        if (index >= 0)
            ack.encodeUnsigned(3, index);
        ack.encodeOpen(5);
        ack.encodeEnumerated(-1, e.getErrorClass().getValue());
        ack.encodeEnumerated(-1, e.getErrorCode().getValue());
        ack.encodeClose(5);
    }
}
