/*
 * Samples a log on a daemon Timer that start creates and stop cancels. On each tick, sample
 * encodes the current local date and time, lets the subclass append its log datum through
 * encodeLogData, and appends the bytes as a RangeItem numbered by the running total. ReadRange
 * reaches the buffer through getRangeItems, which returns a copy taken under the object lock.
 * encodeProperty and decodeProperty expose and change the settings over the protocol, and
 * loadProperties and saveProperties carry the same four settings through Properties. The running
 * flag ties a log-interval write to the timer, so that the write reschedules sampling with the new
 * period.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The common part of the trend log objects: a log buffer of time-stamped records, filled every
 * log interval (hundredths of a second) while the device runs and the log is enabled. A full
 * buffer drops its oldest record, or disables the log when stop-when-full is set. Records are
 * numbered by the total record count (from 1). The buffer is read with ReadRange; ReadProperty
 * of log-buffer is refused (read-access-denied). Writing 0 to record-count empties it.
 * Settings: Enable, Log_Interval, Buffer_Size, Stop_When_Full.
 */
public abstract class LogBufferObject extends BACnetObjectEx implements IObjectLifecycle {
    public static final int PROP_EVENT_STATE = 36;
    public static final int PROP_STATUS_FLAGS = 111;
    public static final int PROP_BUFFER_SIZE = 126;
    public static final int PROP_LOG_BUFFER = 131;
    public static final int PROP_LOG_DEVICE_OBJECT_PROPERTY = 132;
    public static final int PROP_ENABLE = 133;
    public static final int PROP_LOG_INTERVAL = 134;
    public static final int PROP_RECORD_COUNT = 141;
    public static final int PROP_STOP_WHEN_FULL = 144;
    public static final int PROP_TOTAL_RECORD_COUNT = 145;
    public static final int PROP_LOGGING_TYPE = 197;

    /**
     * Defaults to logging: a new object samples as soon as start has scheduled it.
     */
    private boolean enable = true;
    /**
     * Hundredths of a second; start turns it into milliseconds, so 6000 gives 6000 * 10 = 60000
     * ms, one sample a minute.
     */
    private int logInterval = 6000;
    private int bufferSize = 100;
    private boolean stopWhenFull;
    /**
     * Oldest record first: sample appends at the end, and trimming always removes from the front.
     */
    private final LinkedList<RangeItem> records = new LinkedList<>();
    /**
     * 0 until the first record; after that it runs 1 .. 0xFFFFFFFF and wraps back to 1, never to
     * 0.
     */
    private long totalRecordCount;
    /**
     * Null whenever no sampling is scheduled, either before start, after stop, or when the
     * interval was 0 or less.
     */
    private Timer timer;
    /**
     * Set by start even when no timer is made, so a later log-interval write still restarts
     * sampling.
     */
    private boolean running;

    protected LogBufferObject(int objectType, int instance) {
        super(objectType, instance);
    }

    /** Encodes the log data of one record taken now (everything after the time stamp). */
    protected abstract void encodeLogData(BACnetPacket p) throws CommException;

    /** Takes one record now, when the log is enabled. */
    public synchronized void sample() {
        // A full buffer with stop-when-full clears enable below, so sampling stays off until
        // Enable is written or loaded as true again.
        if (!enable)
            return;
        if (records.size() >= bufferSize) {
            if (stopWhenFull) {
                enable = false;
                return;
            }
            // Trims until there is room for one more record. loadProperties does not trim, so the
            // buffer can be larger than bufferSize here: 5 records with bufferSize 3 loses its
            // first 3. The isEmpty test ends the loop when bufferSize is 0.
            while (records.size() >= bufferSize && !records.isEmpty())
                records.removeFirst();
            // A size of 0 keeps nothing, so the sample is skipped and the total count does not
            // advance.
            if (bufferSize == 0)
                return;
        }
        long now = System.currentTimeMillis();
        BACnetPacket p = new BACnetPacket(null, 0, new ASNBuffer(32));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Opening tag 0 wraps the date and the time as the record's time stamp.
        p.encodeOpen(0);
        // Calendar months run from 0, hence the + 1; March is 2 in Calendar and is encoded as 3.
        p.encodeDate(-1, new CJDateContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                CJDateContent.getCompatibleDayOfWeek(c)).toASN(), 4);
        // Milliseconds become hundredths: 987 ms is encoded as 98.
        p.encodeTime(-1, new CJTimeContent(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND) / 10).toASN(), 4);
        p.encodeClose(0);
        // If the subclass cannot encode its data, the whole sample is dropped, and neither the
        // buffer nor the total count changes.
        try {
            encodeLogData(p);
        } catch (CommException e) {
            return;
        }
        // Counts as an unsigned 32-bit number, so the record after number 4294967295 is numbered
        // 1.
        totalRecordCount = totalRecordCount >= 0xFFFFFFFFL ? 1 : totalRecordCount + 1;
        // The stored time is cut to whole hundredths so that it matches the encoded stamp, e.g.
        // 1234567 ms becomes 1234560.
        records.add(new RangeItem(totalRecordCount, c.getTimeInMillis() / 10 * 10, p.getAsnBuffer().getData()));
    }

    public synchronized int getRecordCount() {
        return records.size();
    }

    @Override
    public synchronized void start(BACnetServer server) {
        running = true;
        // A timer already running is kept, so calling start twice does not sample twice; an
        // interval of 0 or less schedules nothing.
        if (timer != null || logInterval <= 0)
            return;
        // e.g. an interval of 250 hundredths gives a period of 2500 ms.
        long period = Math.max(10L, logInterval * 10L);
        // A daemon thread does not keep the JVM alive. The first sample comes one period after
        // start, not at once.
        timer = new Timer("Trend " + getShortName() + ":" + getInstance(), true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, period, period);
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public List<RangeItem> getRangeItems(int propid, int index) throws CommException {
        // Only log-buffer is served here; every other property goes to the superclass.
        if (propid != PROP_LOG_BUFFER)
            return super.getRangeItems(propid, index);
        checkScalar(propid, index);
        // The copy is made under the lock, so a sample added on the timer thread cannot change the
        // list the caller walks.
        synchronized (this) {
            return new ArrayList<>(records);
        }
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_ENABLE, PROP_STOP_WHEN_FULL,
                PROP_BUFFER_SIZE, PROP_LOG_BUFFER, PROP_RECORD_COUNT, PROP_TOTAL_RECORD_COUNT, PROP_EVENT_STATE,
                PROP_LOGGING_TYPE, PROP_STATUS_FLAGS, PROP_LOG_DEVICE_OBJECT_PROPERTY, PROP_LOG_INTERVAL};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_ENABLE:
                checkScalar(propid, index);
                p.encodeBoolean(-1, enable);
                break;
            case PROP_STOP_WHEN_FULL:
                checkScalar(propid, index);
                p.encodeBoolean(-1, stopWhenFull);
                break;
            case PROP_BUFFER_SIZE:
                checkScalar(propid, index);
                p.encodeUnsigned(-1, bufferSize);
                break;
            case PROP_LOG_BUFFER:
                // ReadProperty of the whole buffer is always refused; clients must use ReadRange,
                // which goes through getRangeItems.
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_READ_ACCESS_DENIED,
                        null, -1, objid, propid, index, -1);
            case PROP_RECORD_COUNT:
                checkScalar(propid, index);
                // The records held now, which can be fewer than total-record-count after trimming
                // or after record-count is written to 0.
                p.encodeUnsigned(-1, records.size());
                break;
            case PROP_TOTAL_RECORD_COUNT:
                checkScalar(propid, index);
                // Encoded as a long because the total can pass Integer.MAX_VALUE before it wraps
                // at 0xFFFFFFFF.
                p.getAsnBuffer().encodeUnsignedAsLong(-1, totalRecordCount);
                break;
            case PROP_EVENT_STATE:
                checkScalar(propid, index);
                // Event state is always reported as 0, and the status flags below are always all
                // false.
                p.encodeEnumerated(-1, 0);
                break;
            case PROP_LOGGING_TYPE:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, 0); // polled
                break;
            case PROP_STATUS_FLAGS:
                checkScalar(propid, index);
                p.encodeBitString(-1, new boolean[]{false, false, false, false});
                break;
            case PROP_LOG_INTERVAL:
                checkScalar(propid, index);
                p.encodeUnsigned(-1, logInterval);
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_ENABLE:
                checkScalar(propid, index);
                enable = p.decodeBoolean(-1);
                break;
            case PROP_STOP_WHEN_FULL:
                checkScalar(propid, index);
                stopWhenFull = p.decodeBoolean(-1);
                break;
            case PROP_BUFFER_SIZE:
                checkScalar(propid, index);
                // A negative value from decodeUnsigned is taken as Integer.MAX_VALUE, so the size
                // never stays negative.
                bufferSize = p.decodeUnsigned(-1);
                if (bufferSize < 0)
                    bufferSize = Integer.MAX_VALUE;
                // Shrinking takes effect at once and drops the oldest records: with 100 held,
                // writing 40 removes the first 60.
                while (records.size() > bufferSize)
                    records.removeFirst();
                break;
            case PROP_RECORD_COUNT:
                checkScalar(propid, index);
                // Only 0 is accepted. Emptying the buffer keeps totalRecordCount, so record
                // numbers continue from where they were.
                if (p.decodeUnsigned(-1) != 0)
                    throw valueOutOfRange();
                records.clear();
                break;
            case PROP_LOG_INTERVAL: {
                checkScalar(propid, index);
                logInterval = p.decodeUnsigned(-1);
                // The restart gives the timer the new period; passing null is fine because start
                // does not use its argument. A new interval of 0 leaves the log with no timer
                // while running stays true.
                if (running) {
                    stop();
                    start(null);
                }
                break;
            }
            // Properties that only the object itself sets are read-only.
            case PROP_LOG_BUFFER:
            case PROP_TOTAL_RECORD_COUNT:
            case PROP_EVENT_STATE:
            case PROP_LOGGING_TYPE:
            case PROP_STATUS_FLAGS:
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    /**
     * Encodes an application-tagged value as a context-tagged log datum: boolean, real,
     * enumerated, unsigned, signed, bit string and null take the tags first .. first + 6, other
     * values are wrapped whole in the any tag.
     */
    static void encodeDatum(BACnetPacket p, byte[] value, int first, int anyTag) throws CommException {
        ASNBuffer in = new ASNBuffer(value);
        ASNBuffer out = p.getAsnBuffer();
        // The tag is peeked through a throwaway packet, so the decoders below still start at the
        // tag of the value.
        int tag = new BACnetPacket(null, 0, in).peekApplicationTag();
        // The context tag follows from the value type and first: with first = 1, an unsigned value
        // is written under tag 1 + 3 = 4, and a null under 1 + 6 = 7.
        switch (tag) {
            case ASNBuffer.TAG_BOOLEAN:
                out.encodeBoolean(first, in.decodeBoolean(-1));
                break;
            case ASNBuffer.TAG_REAL:
                out.encodeReal(first + 1, in.decodeReal(-1));
                break;
            case ASNBuffer.TAG_ENUMERATED:
                out.encodeEnumeratedAsBytes(first + 2, in.decodeEnumeratedAsByteArray(-1));
                break;
            case ASNBuffer.TAG_UNSIGNED:
                out.encodeUnsignedAsBytes(first + 3, in.decodeUnsignedAsByteArray(-1));
                break;
            case ASNBuffer.TAG_SIGNED:
                out.encodeIntegerAsBytes(first + 4, in.decodeIntegerAsByteArray(-1));
                break;
            case ASNBuffer.TAG_BIT_STRING:
                out.encodeBitString(first + 5, in.decodeBitStringAsBoolArray(-1));
                break;
            case ASNBuffer.TAG_NULL:
                out.encodeNull(first + 6);
                break;
            default:
                // Any other type, e.g. a character string, is copied byte for byte, with its
                // application tag, between opening and closing anyTag.
                out.encodeOpen(anyTag);
                out.writeBytes(value);
                out.encodeClose(anyTag);
        }
    }

    /** A failure datum: [tag] { [0] error class, [1] error code }. */
    static void encodeFailure(BACnetPacket p, int tag, CommException e) {
        // Any exception that carries no BACnet error is reported as communication / other.
        int errorClass = BACnetErrorException.ERROR_COMMUNICATION.getValue(), errorCode = BACnetErrorException.ERROR_OTHER.getValue();
        if (e instanceof BACnetErrorException) {
            errorClass = ((BACnetErrorException) e).getErrorClass().getValue();
            errorCode = ((BACnetErrorException) e).getErrorCode().getValue();
        }
        p.encodeOpen(tag);
        p.encodeEnumerated(0, errorClass);
        p.encodeEnumerated(1, errorCode);
        p.encodeClose(tag);
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        enable = Boolean.parseBoolean(getSetting(props, "Enable", Boolean.toString(enable)));
        logInterval = Integer.parseInt(getSetting(props, "Log_Interval", Integer.toString(logInterval)));
        bufferSize = Integer.parseInt(getSetting(props, "Buffer_Size", Integer.toString(bufferSize)));
        stopWhenFull = Boolean.parseBoolean(getSetting(props, "Stop_When_Full", Boolean.toString(stopWhenFull)));
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        // Only the settings are saved; the records and the total count are not, so they start
        // empty after a restore.
        super.saveProperties(props);
        props.setProperty(key("Enable"), Boolean.toString(enable));
        props.setProperty(key("Log_Interval"), Integer.toString(logInterval));
        props.setProperty(key("Buffer_Size"), Integer.toString(bufferSize));
        props.setProperty(key("Stop_When_Full"), Boolean.toString(stopWhenFull));
    }
}
