/*
 * Serves AtomicReadFile with stream access: it looks up the local object and checks that it is
 * file-accessible, then decodes the start position and octet count. The read and the end-of-file
 * test run under the object's lock, and the answer echoes the start position with the octets read.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * AtomicReadFile (clause 14.1) by stream access: file object, [0] { start position, octet count };
 * answered with end-of-file and [0] { start position, octets }. Record access is refused with
 * invalid-file-access-method.
 */
public class ReadFileServiceExecute implements IBACnetServiceExecutor {
    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        // The file object's identifier comes first with an application tag; getObject throws
        // unknown-object for a missing object.
        IBACnetObject obj = server.getObject(in.decodeObjectId(-1));
        if (!(obj instanceof IBACnetFileAccess))
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNSUPPORTED_OBJECT_TYPE, "Not a file object");
        // Stream access is choice [0]; anything else, such as record access [1], is refused here.
        if (!in.isOpen(0))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_FILE_ACCESS_METHOD, null);
        in.decodeOpen(0);
        int start = in.decodeInteger(-1);
        int count = in.decodeUnsigned(-1);
        in.decodeClose(0);
        IBACnetFileAccess file = (IBACnetFileAccess) obj;
        byte[] data;
        boolean eof;
        // Locking the object makes the octets read and the end-of-file flag describe the same file
        // contents.
        synchronized (obj) {
            data = file.readStream(start, count);
            eof = file.isEndOfFile(start, count);
        }
        ASNBuffer ack = new ASNBuffer(data.length + 16);
        ack.encodeBoolean(-1, eof);
        ack.encodeOpen(0);
        ack.encodeInteger(-1, start);
        ack.encodeOctetString(-1, data, data.length);
        ack.encodeClose(0);
        return ack;
    }
}
