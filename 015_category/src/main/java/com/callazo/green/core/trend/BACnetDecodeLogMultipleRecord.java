package com.callazo.green.core.trend;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

/**
 * Decodes one BACnetLogMultipleRecord of a trend log multiple's log buffer: [0] { date, time },
 * [1] { the log data: [0] log status, [1] { one datum per logged property: [0] boolean, [1] real,
 * [2] enumerated, [3] unsigned, [4] signed, [5] bit string, [6] null, [7] { failure }, [8] { any } },
 * [2] time change }. The values of the record are joined by ", " in its raw value.
 */
public class BACnetDecodeLogMultipleRecord {
    private BACnetDecodeLogMultipleRecord() {
    }

    public static CoreTrendRecord decode(ASNBuffer buffer) throws CommException {
        CoreTrendRecord record = new CoreTrendRecord();
        record.setTimestamp(BACnetDecodeLogRecord.decodeTimestamp(buffer));
        buffer.decodeOpen(1);
        if (buffer.isOpen(1)) {
            buffer.decodeOpen(1);
            StringBuilder values = new StringBuilder();
            while (!buffer.isClose(1)) {
                CoreTrendRecord one = new CoreTrendRecord();
                // the data choices here lack log status, so they are one lower than a trend log's
                BACnetDecodeLogRecord.decodeDatum(buffer, one, -1, 8);
                values.append(values.length() > 0 ? ", " : "").append(one.getRawValue());
            }
            buffer.decodeClose(1);
            record.setRawValue(values.toString());
        } else {
            CoreTrendRecord one = new CoreTrendRecord();
            int tag = buffer.getContext();
            BACnetDecodeLogRecord.decodeDatum(buffer, one, tag == 0 ? 0 : -7, -1);
            record.setRawValue(one.getRawValue());
        }
        buffer.decodeClose(1);
        return record;
    }
}
