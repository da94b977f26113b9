// Stand-in part: the trend log objects of the BACnet/IP field device stand-in and ReadRange of their log buffers.
package com.callazo.stubs.bacnetdevice;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The trend log objects (type 20) of the device stand-in. Each keeps a log buffer of records of a
 * real value, at most its buffer size (the oldest record is dropped); records are numbered by the
 * total record count, from 1. Their record-count (141) and total-record-count (145) properties
 * are read with ReadProperty; the log buffer (131) with ReadRange (clause 15.8): by position [3],
 * by sequence number [6] or, with no range, every record. A record is encoded as
 * [0] { date, time } [1] { [2] real } [2] status flags.
 */
public class TrendLogs {
    static final int TREND_LOG_TYPE = 20;
    static final int PROP_LOG_BUFFER = 131;
    static final int PROP_RECORD_COUNT = 141;
    static final int PROP_TOTAL_RECORD_COUNT = 145;

    private static final class Record {
        final long sequence;
        final byte[] encoded;

        Record(long sequence, byte[] encoded) {
            this.sequence = sequence;
            this.encoded = encoded;
        }
    }

    private static final class Log {
        final int bufferSize;
        final LinkedList<Record> records = new LinkedList<>();
        long total;

        Log(int bufferSize) {
            this.bufferSize = bufferSize;
        }
    }

    private final BACnetDeviceStandIn device;
    private final Map<Integer, Log> logs = new LinkedHashMap<>();

    TrendLogs(BACnetDeviceStandIn device) {
        this.device = device;
    }

    /** Adds an empty trend log object that keeps at most bufferSize records. */
    public synchronized void addTrendLog(int instance, String name, int bufferSize) {
        int objid = BACnetDeviceStandIn.objid(TREND_LOG_TYPE, instance);
        device.addObject(objid, name);
        device.setReadOnly(objid, PROP_RECORD_COUNT);
        device.setReadOnly(objid, PROP_TOTAL_RECORD_COUNT);
        logs.put(objid, new Log(bufferSize));
        counts(objid, logs.get(objid));
    }

    /** Logs a value taken at the time (ms) in the trend log. */
    public synchronized void addRecord(int instance, long time, float value) {
        int objid = BACnetDeviceStandIn.objid(TREND_LOG_TYPE, instance);
        Log log = logs.get(objid);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        ASNBuffer b = new ASNBuffer(24);
        b.encodeOpen(0);
        b.encodeDate(-1, new CJDateContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                CJDateContent.getCompatibleDayOfWeek(c)).toASN(), 4);
        b.encodeTime(-1, new CJTimeContent(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND) / 10).toASN(), 4);
        b.encodeClose(0);
        b.encodeOpen(1);
        b.encodeReal(2, value);
        b.encodeClose(1);
        b.encodeBitString(2, new byte[]{0}, 4);
        log.total++;
        log.records.add(new Record(log.total, b.getData()));
        while (log.records.size() > log.bufferSize)
            log.records.removeFirst();
        counts(objid, log);
    }

    private void counts(int objid, Log log) {
        device.setProperty(objid, PROP_RECORD_COUNT, BACnetDeviceStandIn.encoded(b -> b.encodeUnsigned(-1, log.records.size())));
        device.setProperty(objid, PROP_TOTAL_RECORD_COUNT, BACnetDeviceStandIn.encoded(b -> b.encodeUnsignedAsLong(-1, log.total)));
    }

    /**
     * Answers a ReadRange: [0] object, [1] property, [2] index, [3] result flags (first item, last
     * item, more items), [4] item count, [5] { items } and, read by sequence number, [6] the first
     * item's sequence number.
     * @throws FieldServices.Refused for an unknown object (object, unknown-object), a property other
     *         than the log buffer (services, property-is-not-a-list) or a range by time (services, service-request-denied)
     */
    synchronized void readRange(ASNBuffer in, ASNBuffer ack) throws CommException, FieldServices.Refused {
        int objid = in.decodeObjectId(0);
        int propid = in.decodeEnumerated(1);
        int index = in.isContext(2) ? in.decodeUnsigned(2) : -1;
        Log log = logs.get(objid);
        if (log == null)
            throw new FieldServices.Refused(1, 31);
        if (propid != PROP_LOG_BUFFER)
            throw new FieldServices.Refused(5, 22);
        List<Record> records = new ArrayList<>(log.records);
        int first = 0;
        int last = records.size() - 1;
        boolean bySequence = false;
        if (in.isOpen(3) || in.isOpen(6)) {
            bySequence = in.isOpen(6);
            int tag = bySequence ? 6 : 3;
            in.decodeOpen(tag);
            long reference = in.decodeUnsignedAsLong(-1);
            int count = in.decodeInteger(-1);
            in.decodeClose(tag);
            int position = (int) reference - 1;
            if (bySequence) {
                position = -1;
                for (int i = 0; i < records.size(); i++)
                    if (records.get(i).sequence == reference)
                        position = i;
            }
            if (position < 0 || position >= records.size() || count == 0) {
                first = 0;
                last = -1;
            } else if (count > 0) {
                first = position;
                last = Math.min(records.size() - 1, position + count - 1);
            } else {
                first = Math.max(0, position + count + 1);
                last = position;
            }
        } else if (in.hasMore()) {
            throw new FieldServices.Refused(5, 29);
        }
        boolean any = first <= last;
        ack.encodeObjectId(0, objid);
        ack.encodeEnumerated(1, propid);
        if (index >= 0)
            ack.encodeUnsigned(2, index);
        byte flags = (byte) ((any && first == 0 ? 0x80 : 0) | (any && last == records.size() - 1 ? 0x40 : 0)
                | (any && (first > 0 || last < records.size() - 1) ? 0x20 : 0));
        ack.encodeBitString(3, new byte[]{flags}, 3);
        ack.encodeUnsigned(4, any ? last - first + 1 : 0);
        ack.encodeOpen(5);
        for (int i = first; i <= last; i++)
            ack.writeBytes(records.get(i).encoded);
        ack.encodeClose(5);
        if (bySequence && any)
            ack.encodeUnsignedAsLong(6, records.get(first).sequence);
    }
}
