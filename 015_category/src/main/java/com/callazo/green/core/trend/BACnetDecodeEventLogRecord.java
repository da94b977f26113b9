package com.callazo.green.core.trend;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;

/**
 * Decodes one BACnetEventLogRecord of an event log's log buffer: [0] { date, time }, [1] { the log
 * datum: [0] log status, [1] { an event notification, kept as its values in text }, [2] time change }.
 */
public class BACnetDecodeEventLogRecord {
    private BACnetDecodeEventLogRecord() {
    }

    public static CoreTrendRecord decode(ASNBuffer buffer) throws CommException {
        CoreTrendRecord record = new CoreTrendRecord();
        record.setTimestamp(BACnetDecodeLogRecord.decodeTimestamp(buffer));
        buffer.decodeOpen(1);
        int tag = buffer.getContext();
        record.setValueType(tag == 1 ? 10 : tag == 2 ? 9 : tag);
        if (tag == 0) {
            record.setRawValue("log-status " + Long.toBinaryString(buffer.decodeBitStringAsLong(0)));
        } else if (tag == 1) {
            buffer.decodeOpen(1);
            ASNBuffer notification = buffer.extractUntilClose(1);
            record.setRawValue("notification " + notification + " " + BACnetDebug.tsValues(notification));
        } else if (tag == 2) {
            record.setRawValue("time-change " + buffer.decodeReal(2));
        } else {
            throw new CommException("Unknown event log datum [" + tag + "]", 255);
        }
        buffer.decodeClose(1);
        return record;
    }
}
