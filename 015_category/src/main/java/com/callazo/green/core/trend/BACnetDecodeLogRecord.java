package com.callazo.green.core.trend;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.common.CJTimeStamp;

/**
 * Decodes one BACnetLogRecord of a trend log's log buffer: [0] { date, time }, [1] { the log
 * datum: [0] log status, [1] boolean, [2] real, [3] enumerated, [4] unsigned, [5] signed, [6] bit
 * string, [7] null, [8] { failure: error class, error code }, [9] time change, [10] { any value } },
 * [2] status flags (optional).
 */
public class BACnetDecodeLogRecord {
    private BACnetDecodeLogRecord() {
    }

    /** Value types of the records decoded here, by the datum's choice (2: a real number, as CoreTrendRecord says). */
    public static CoreTrendRecord decode(ASNBuffer buffer) throws CommException {
        CoreTrendRecord record = new CoreTrendRecord();
        record.setTimestamp(decodeTimestamp(buffer));
        buffer.decodeOpen(1);
        decodeDatum(buffer, record, 0, 10);
        buffer.decodeClose(1);
        if (buffer.isContext(2))
            record.setStatusFlags((int) buffer.decodeBitStringAsLong(2));
        return record;
    }

    /** The [0] { date, time } of a record as a date. */
    static java.util.Date decodeTimestamp(ASNBuffer buffer) throws CommException {
        CJTimeStamp ts = buffer.decodeDateTime(0);
        return ts.toDate();
    }

    /**
     * One datum whose choices are numbered from base: log status base, boolean base+1 ... null
     * base+7, failure base+8, time change base+9; any value in anyTag.
     */
    static void decodeDatum(ASNBuffer b, CoreTrendRecord record, int base, int anyTag) throws CommException {
        int tag = b.getContext();
        int choice = tag == anyTag ? 10 : tag - base;
        record.setValueType(choice);
        switch (choice) {
            case 0:
                record.setRawValue("log-status " + Long.toBinaryString(b.decodeBitStringAsLong(tag)));
                break;
            case 1:
                record.setRawValue(Boolean.toString(b.decodeBoolean(tag)));
                break;
            case 2:
                record.setRawValue(Float.toString(b.decodeReal(tag)));
                break;
            case 3:
                record.setRawValue(Integer.toString(b.decodeEnumerated(tag)));
                break;
            case 4:
                record.setRawValue(Long.toString(b.decodeUnsignedAsLong(tag)));
                break;
            case 5:
                record.setRawValue(Integer.toString(b.decodeInteger(tag)));
                break;
            case 6: {
                StringBuilder bits = new StringBuilder();
                for (boolean bit : b.decodeBitStringAsBoolArray(tag))
                    bits.append(bit ? '1' : '0');
                record.setRawValue(bits.toString());
                break;
            }
            case 7:
                b.decodeNull(tag);
                record.setRawValue("null");
                break;
            case 8: {
                b.decodeOpen(tag);
                int errorClass = b.decodeEnumerated(0);
                int errorCode = b.decodeEnumerated(1);
                b.decodeClose(tag);
                record.setRawValue("failure class " + errorClass + " code " + errorCode);
                break;
            }
            case 9:
                record.setRawValue("time-change " + b.decodeReal(tag));
                break;
            case 10:
                b.decodeOpen(tag);
                record.setRawValue(BACnetDebug.tsValues(b.extractUntilClose(tag)));
                break;
            default:
                throw new CommException("Unknown log datum [" + tag + "]", 255);
        }
    }
}
