package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;

/**
 * Walks the results of a ReadPropertyMultiple-ACK, one property at a time: for each object
 * [0] object id, [1] { [2] property id, [3] array index (optional), then [4] { value } or
 * [5] { error class, error code } }.
 */
public class ReadPropertyMultipleResultIterator {
    private final ASNBuffer buffer;
    private boolean inObject;
    private int objectIdentifier;
    private int propertyIdentifier;
    private int index;
    private ASNBuffer valueBuffer;
    private BACnetException error;

    public ReadPropertyMultipleResultIterator(ASNBuffer buffer) {
        this.buffer = buffer;
    }

    /** Moves to the next property result; false when there is none. */
    public boolean next() throws CommException {
        if (inObject && buffer.isClose(1)) {
            buffer.decodeClose(1);
            inObject = false;
        }
        if (!inObject) {
            if (!buffer.hasMore())
                return false;
            objectIdentifier = buffer.decodeObjectId(0);
            buffer.decodeOpen(1);
            inObject = true;
            if (buffer.isClose(1))
                return next();
        }
        propertyIdentifier = buffer.decodeEnumerated(2);
        index = buffer.isContext(3) ? buffer.decodeUnsigned(3) : -1;
        valueBuffer = null;
        error = null;
        if (buffer.isOpen(4)) {
            buffer.decodeOpen(4);
            valueBuffer = buffer.extractUntilClose(4);
        } else {
            buffer.decodeOpen(5);
            int errorClass = buffer.decodeEnumerated(-1);
            int errorCode = buffer.decodeEnumerated(-1);
            buffer.decodeClose(5);
            error = new BACnetErrorException(BACnetErrorException.makeReason(errorClass, errorCode),
                    "Error reading property " + propertyIdentifier + " (class " + errorClass + ", code " + errorCode + ")");
        }
        return true;
    }

    public int getObjectIdentifier() {
        return objectIdentifier;
    }

    public int getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public int getIndex() {
        return index;
    }

    /** The value of the current property, or the error the device gave for it. */
    public ASNBuffer getValueBuffer() throws BACnetException {
        if (error != null)
            throw error;
        return valueBuffer;
    }
}
