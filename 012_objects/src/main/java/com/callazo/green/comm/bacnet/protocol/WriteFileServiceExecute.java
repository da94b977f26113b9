/*
 * Serves a stream-access AtomicWriteFile. The object must offer file access; the start and octets
 * from block [0] go to its writeStream under the object's lock, and the position that call returns
 * is the answer.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * AtomicWriteFile (clause 14.2) by stream access: file object, [0] { start position (-1 appends),
 * octets }; answered with [0] the position written at. Record access is refused with
 * invalid-file-access-method.
 */
public class WriteFileServiceExecute implements IBACnetServiceExecutor {
    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        IBACnetObject obj = server.getObject(in.decodeObjectId(-1));
        if (!(obj instanceof IBACnetFileAccess))
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNSUPPORTED_OBJECT_TYPE, "Not a file object");
        // A request without block [0] is taken as record access and refused.
        if (!in.isOpen(0))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_FILE_ACCESS_METHOD, null);
        in.decodeOpen(0);
        int start = in.decodeInteger(-1);
        byte[] data = in.decodeOctetString(-1);
        in.decodeClose(0);
        int at;
        synchronized (obj) {
            // The lock makes concurrent writes to the same file object run one after another.
            at = ((IBACnetFileAccess) obj).writeStream(start, data);
        }
        ASNBuffer ack = new ASNBuffer(8);
        ack.encodeInteger(0, at);
        return ack;
    }
}
