/*
 * Answers a ReadProperty request. It decodes the object, the property and an optional array index,
 * then looks the object up on the server. The acknowledgement repeats those fields and wraps the
 * value that the object encodes itself inside the [3] block.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * ReadProperty (clause 15.5): [0] object, [1] property, [2] array index (optional); answered
 * with the same and [3] { value }.
 */
public class ReadPropertyServiceExecute implements IBACnetServiceExecutor {
    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        int objid = in.decodeObjectId(0);
        int propid = in.decodeEnumerated(1);
        // -1 marks an absent array index; only a non-negative index is repeated in the answer.
        int index = in.isContext(2) ? in.decodeUnsigned(2) : -1;
        IBACnetObject obj = server.getObject(objid);
        BACnetPacket ack = new BACnetPacket(request.getSource(), request.getServiceChoice(), new ASNBuffer(64));
        ack.encodeObjectId(0, obj.getObjid());
        ack.encodeEnumerated(1, propid);
        if (index >= 0)
            ack.encodeUnsigned(2, index);
        ack.encodeOpen(3);
        // WritePropertyServiceExecute.write locks the same object, so a read never encodes a value
        // while a write is part-way through.
        synchronized (obj) {
            obj.encodeProperty(ack, propid, index);
        }
        ack.encodeClose(3);
        return ack.getAsnBuffer();
    }
}
