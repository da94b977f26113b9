/*
 * Models a BACnet schedule object that computes its present value from the current date and time
 * instead of storing it. presentValueAt checks the effective period with inPeriod, picks the
 * weekday's entry list and scans it for the latest time not after now, falling back to the
 * schedule default. Entry values, the default and the property references are held as raw encoded
 * bytes, so decodeProperty copies them from the packet and encodeProperty writes them back
 * unchanged. loadProperties and saveProperties convert the same state to and from text settings
 * through parseValue and formatValue.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

/**
 * The schedule object (type 17): an effective period, a weekly schedule (seven days, Monday
 * first, each a list of time and value) and a schedule default. The present value is the value
 * of today's last entry at or before now, else the schedule default; outside the effective
 * period it is the schedule default. Values are kept as encoded (any application type).
 * Settings: Schedule_Default (a number, "null", or a value of another type as its encoding in hex
 * after "0x"), Weekly_Schedule.1 .. Weekly_Schedule.7 ("HH:MM[:SS]=value,..."), Priority_For_Writing.
 */
public class ScheduleObject extends BACnetObjectEx {
    public static final int PROP_EFFECTIVE_PERIOD = 32;
    public static final int PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES = 54;
    public static final int PROP_OUT_OF_SERVICE = 81;
    public static final int PROP_PRESENT_VALUE = 85;
    public static final int PROP_PRIORITY_FOR_WRITING = 88;
    public static final int PROP_RELIABILITY = 103;
    public static final int PROP_STATUS_FLAGS = 111;
    public static final int PROP_WEEKLY_SCHEDULE = 123;
    public static final int PROP_SCHEDULE_DEFAULT = 174;

    private static final class TimeValue {
        final CJTimeContent time;
        final byte[] value;

        TimeValue(CJTimeContent time, byte[] value) {
            this.time = time;
            this.value = value;
        }
    }

    private CJDateContent periodStart = new CJDateContent();
    private CJDateContent periodEnd = new CJDateContent();
    /**
     * Seven day lists, index 0 to 6, created in the constructor and only ever replaced whole by
     * set, never resized, so get for 0 to 6 always succeeds.
     */
    private final List<List<TimeValue>> weekly = new ArrayList<>();
    /**
     * Starts as an encoded real 0.0 until a write or the Schedule_Default setting replaces it.
     */
    private byte[] scheduleDefault = encodedReal(0f);
    /**
     * Each element is the exact encoding of one reference, kept only to be echoed back on read.
     */
    private List<byte[]> references = new ArrayList<>();
    /**
     * Writes enforce the range 1 to 16; 16 is the starting value.
     */
    private int priorityForWriting = 16;
    private boolean outOfService;

    public ScheduleObject(int instance) {
        super(17, instance);
        for (int i = 0; i < 7; i++)
            weekly.add(new ArrayList<>());
    }

    private static byte[] encodedReal(float v) {
        // Five bytes hold a one-byte application tag plus the four-byte real.
        ASNBuffer b = new ASNBuffer(5);
        b.encodeReal(-1, v);
        return b.getData();
    }

    private static byte[] encodedNull() {
        ASNBuffer b = new ASNBuffer(1);
        b.encodeNull(-1);
        return b.getData();
    }

    /** The encoded present value at the time given. */
    public synchronized byte[] presentValueAt(Calendar now) {
        if (!inPeriod(now))
            return scheduleDefault;
        // The weekday number from CJDateContent is shifted to a zero-based index into weekly, so
        // it must lie in 1 to 7.
        List<TimeValue> day = weekly.get(CJDateContent.getCompatibleDayOfWeek(now) - 1);
        int secondOfDay = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        byte[] value = scheduleDefault;
        int best = -1;
        // Entries need not be sorted: the scan keeps the greatest time not after now, and because
        // of >= a later entry with an equal time wins. E.g. entries 08:00=21.0 and 17:00=16.0 at
        // 12:30:00 (45000 s) match only 28800, giving 21.0; at 07:00 none match and the default
        // stays.
        for (TimeValue tv : day) {
            int t = tv.time.hour * 3600 + tv.time.minute * 60 + tv.time.second;
            if (t <= secondOfDay && t >= best) {
                best = t;
                value = tv.value;
            }
        }
        return value;
    }

    private boolean inPeriod(Calendar now) {
        // Dates are packed as year*10000 + month*100 + day so that plain number comparison orders
        // them; Calendar months start at 0, hence the +1.
        long today = now.get(Calendar.YEAR) * 10000L + (now.get(Calendar.MONTH) + 1) * 100L + now.get(Calendar.DAY_OF_MONTH);
        // A start or end whose year is zero or less leaves that side of the period open.
        if (periodStart.year > 0 && today < periodStart.year * 10000L + periodStart.month * 100L + periodStart.day)
            return false;
        return periodEnd.year <= 0 || today <= periodEnd.year * 10000L + periodEnd.month * 100L + periodEnd.day;
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_PRESENT_VALUE, PROP_EFFECTIVE_PERIOD,
                PROP_SCHEDULE_DEFAULT, PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES, PROP_PRIORITY_FOR_WRITING, PROP_STATUS_FLAGS,
                PROP_RELIABILITY, PROP_OUT_OF_SERVICE};
    }

    @Override
    public short[] getOptionalPropids() {
        return new short[]{PROP_DESCRIPTION, PROP_WEEKLY_SCHEDULE};
    }

    private void encodeDay(BACnetPacket p, List<TimeValue> day) {
        // One day is opening tag 0, then time and value pairs, then closing tag 0; values go out
        // exactly as stored.
        p.encodeOpen(0);
        for (TimeValue tv : day) {
            p.encodeTime(-1, tv.time.toASN(), 4);
            p.encodeRaw(tv.value);
        }
        p.encodeClose(0);
    }

    private List<TimeValue> decodeDay(BACnetPacket p) throws CommException {
        List<TimeValue> day = new ArrayList<>();
        p.getAsnBuffer().decodeOpen(0);
        while (!p.getAsnBuffer().isClose(0)) {
            CJTimeContent t = new CJTimeContent();
            t.fromASN(p.decodeTime(-1));
            // Values must carry an application tag; anything else here is rejected as an invalid
            // data type.
            if (p.peekApplicationTag() < 0)
                throw invalidDataType();
            day.add(new TimeValue(t, p.decodeRaw()));
        }
        p.getAsnBuffer().decodeClose(0);
        return day;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_PRESENT_VALUE:
                checkScalar(propid, index);
                // Evaluated on each read against the current clock, so the value changes over time
                // without any write.
                p.encodeRaw(presentValueAt(Calendar.getInstance()));
                break;
            case PROP_EFFECTIVE_PERIOD:
                checkScalar(propid, index);
                p.encodeDate(-1, periodStart.toASN(), 4);
                p.encodeDate(-1, periodEnd.toASN(), 4);
                break;
            case PROP_SCHEDULE_DEFAULT:
                checkScalar(propid, index);
                p.encodeRaw(scheduleDefault);
                break;
            case PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES:
                checkScalar(propid, index);
                for (byte[] r : references)
                    p.encodeRaw(r);
                break;
            case PROP_PRIORITY_FOR_WRITING:
                checkScalar(propid, index);
                p.encodeUnsigned(-1, priorityForWriting);
                break;
            case PROP_STATUS_FLAGS:
                checkScalar(propid, index);
                p.encodeBitString(-1, new boolean[]{false, false, false, outOfService});
                break;
            case PROP_RELIABILITY:
                checkScalar(propid, index);
                // Reliability is always encoded as 0.
                p.encodeEnumerated(-1, 0);
                break;
            case PROP_OUT_OF_SERVICE:
                checkScalar(propid, index);
                p.encodeBoolean(-1, outOfService);
                break;
            case PROP_WEEKLY_SCHEDULE:
                // Array semantics: index 0 reads the fixed size 7, a negative index all seven
                // days, 1 to 7 one day, and above 7 fails with invalid-array-index.
                if (index == 0) {
                    p.encodeUnsigned(-1, 7);
                } else if (index < 0) {
                    for (List<TimeValue> day : weekly)
                        encodeDay(p, day);
                } else if (index > 7) {
                    throw invalidArrayIndex();
                } else {
                    encodeDay(p, weekly.get(index - 1));
                }
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_EFFECTIVE_PERIOD: {
                checkScalar(propid, index);
                // Both dates are decoded before either field is set, so a failed decode keeps the
                // old period.
                CJDateContent s = new CJDateContent();
                s.fromASN(p.decodeDate(-1));
                CJDateContent e = new CJDateContent();
                e.fromASN(p.decodeDate(-1));
                periodStart = s;
                periodEnd = e;
                break;
            }
            case PROP_SCHEDULE_DEFAULT:
                checkScalar(propid, index);
                // Any application type is accepted and kept as its raw encoding.
                if (p.peekApplicationTag() < 0)
                    throw invalidDataType();
                scheduleDefault = p.decodeRaw();
                break;
            case PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES: {
                checkScalar(propid, index);
                List<byte[]> list = new ArrayList<>();
                // Each reference is decoded only to check it and advance the reader; the bytes it
                // spanned are copied as they are. The new list replaces the old one only after all
                // of them decode.
                while (p.hasMore()) {
                    int start = p.getAsnBuffer().getReadPosition();
                    PropertyReference.decode(p);
                    list.add(java.util.Arrays.copyOfRange(p.getAsnBuffer().getData(), start, p.getAsnBuffer().getReadPosition()));
                }
                references = list;
                break;
            }
            case PROP_PRIORITY_FOR_WRITING: {
                checkScalar(propid, index);
                int v = p.decodeUnsigned(-1);
                // Values outside 1 to 16 fail with value-out-of-range and keep the old priority.
                if (v < 1 || v > 16)
                    throw valueOutOfRange();
                priorityForWriting = v;
                break;
            }
            case PROP_OUT_OF_SERVICE:
                checkScalar(propid, index);
                outOfService = p.decodeBoolean(-1);
                break;
            case PROP_WEEKLY_SCHEDULE:
                if (index < 0) {
                    // All seven days are decoded before any is stored, so a failure partway leaves
                    // the whole schedule unchanged.
                    List<List<TimeValue>> days = new ArrayList<>();
                    for (int i = 0; i < 7; i++)
                        days.add(decodeDay(p));
                    for (int i = 0; i < 7; i++)
                        weekly.set(i, days.get(i));
                } else if (index == 0 || index > 7) {
                    throw invalidArrayIndex();
                } else {
                    weekly.set(index - 1, decodeDay(p));
                }
                break;
            case PROP_PRESENT_VALUE:
            case PROP_STATUS_FLAGS:
            case PROP_RELIABILITY:
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    /* ---------------------------------------------------------------- settings */

    private static byte[] parseValue(String text) {
        text = text.trim();
        // E.g. "21.5" gives an encoded real, "null" an encoded null, and text after "0x" goes to
        // BACnetDebug.fsDataArray; other text makes Float.parseFloat throw.
        if (text.startsWith("0x"))
            return BACnetDebug.fsDataArray(text.substring(2));
        return text.equals("null") ? encodedNull() : encodedReal(Float.parseFloat(text));
    }

    private static String formatValue(byte[] value) {
        try {
            ASNBuffer b = new ASNBuffer(value);
            // Only the first tag is inspected: a real becomes its float text, a null or an
            // unreadable value becomes "null", anything else the uppercase hex of its whole
            // encoding after "0x", which parseValue reads back.
            b.peekTag();
            if (!b.isContextTag() && b.getTagType() == ASNBuffer.TAG_REAL)
                return Float.toString(b.decodeReal(-1));
            if (b.isContextTag() || b.getTagType() != ASNBuffer.TAG_NULL)
                return "0x" + HexFormat.of().withUpperCase().formatHex(value);
        } catch (CommException e) {
            // not a number
        }
        return "null";
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        // Missing settings keep current values: the default and each day are replaced only when
        // their setting exists.
        String dflt = getSetting(props, "Schedule_Default", null);
        if (dflt != null)
            scheduleDefault = parseValue(dflt);
        // The current priority is the default, so a missing setting keeps it; a non-number makes
        // parseInt throw.
        priorityForWriting = Integer.parseInt(getSetting(props, "Priority_For_Writing", Integer.toString(priorityForWriting)));
        for (int d = 1; d <= 7; d++) {
            String day = getSetting(props, "Weekly_Schedule." + d, null);
            if (day == null)
                continue;
            List<TimeValue> list = new ArrayList<>();
            // E.g. "08:00=21,17:30:15=null" gives two entries, the second at 15 seconds; blank
            // entries, such as after a trailing comma, are skipped, and an empty setting yields an
            // empty day.
            for (String entry : day.split(",")) {
                if (entry.trim().isEmpty())
                    continue;
                String[] tv = entry.split("=");
                String[] hm = tv[0].trim().split(":");
                list.add(new TimeValue(new CJTimeContent(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]), hm.length > 2 ? Integer.parseInt(hm[2]) : 0, 0), parseValue(tv[1])));
            }
            weekly.set(d - 1, list);
        }
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        props.setProperty(key("Schedule_Default"), formatValue(scheduleDefault));
        props.setProperty(key("Priority_For_Writing"), Integer.toString(priorityForWriting));
        for (int d = 1; d <= 7; d++) {
            StringBuilder sb = new StringBuilder();
            for (TimeValue tv : weekly.get(d - 1)) {
                if (sb.length() > 0)
                    sb.append(',');
                // Seconds are written only when nonzero, matching the optional seconds that
                // loadProperties accepts; e.g. 08:00:00 with 21.0 becomes "08:00=21.0".
                sb.append(tv.time.second != 0
                        ? String.format("%02d:%02d:%02d=%s", tv.time.hour, tv.time.minute, tv.time.second, formatValue(tv.value))
                        : String.format("%02d:%02d=%s", tv.time.hour, tv.time.minute, formatValue(tv.value)));
            }
            // Every day is written, an empty one as an empty string, which loadProperties reads
            // back as an empty day.
            props.setProperty(key("Weekly_Schedule." + d), sb.toString());
        }
    }
}
