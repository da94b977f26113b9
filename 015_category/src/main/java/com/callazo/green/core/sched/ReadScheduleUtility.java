package com.callazo.green.core.sched;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.comm.RPUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the weekly schedule (property 123) of a BACnet schedule object: seven daily schedules,
 * Monday first, each a list of times with the value that starts at that time.
 */
public class ReadScheduleUtility {
    static final short PROP_WEEKLY_SCHEDULE = 123;
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    ReadScheduleUtility() {
    }

    /**
     * The weekly schedule of the object as text: a line per day, "day: hh:mm:ss=value, ...".
     * @throws CJException when it can't be read or is no weekly schedule
     */
    public static String readModuleSchedules(SchedCommContext context, String devid, String objid) throws CJException {
        List<String> days = readWeeklySchedule(context, devid, objid);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < days.size(); i++)
            text.append(DAYS[i]).append(": ").append(days.get(i)).append("\n");
        return text.toString();
    }

    /** The seven days of the object's weekly schedule, each as "hh:mm:ss=value, ..." ("" for a day without entries). */
    static List<String> readWeeklySchedule(SchedCommContext context, String devid, String objid) throws CJException {
        ASNBuffer b = RPUtility.readProperty(context.getConnection(), devid, objid, PROP_WEEKLY_SCHEDULE, -1);
        List<String> days = new ArrayList<String>();
        try {
            while (b.hasMore() && days.size() < DAYS.length) {
                b.decodeOpen(0);
                StringBuilder day = new StringBuilder();
                while (!b.isClose(0)) {
                    CJTimeContent time = new CJTimeContent();
                    time.fromASN(b.decodeTime(-1));
                    day.append(day.length() == 0 ? "" : ", ").append(String.format("%02d:%02d:%02d", time.hour, time.minute, time.second)).append('=').append(decodeValue(b));
                }
                b.decodeClose(0);
                days.add(day.toString());
            }
        } catch (CommException e) {
            throw new CJException("The weekly schedule of " + objid + " can't be read: " + e.getMessage(), e);
        }
        if (days.size() != DAYS.length)
            throw new CJException("The weekly schedule of " + objid + " has " + days.size() + " days, not 7");
        return days;
    }

    /** One primitive application-tagged value as text. */
    private static String decodeValue(ASNBuffer b) throws CommException {
        b.peekTag();
        switch (b.getTagType()) {
            case ASNBuffer.TAG_NULL:
                b.decodeNull(-1);
                return "null";
            case ASNBuffer.TAG_BOOLEAN:
                return String.valueOf(b.decodeBoolean(-1));
            case ASNBuffer.TAG_UNSIGNED:
                return String.valueOf(b.decodeUnsignedAsLong(-1));
            case ASNBuffer.TAG_SIGNED:
                return String.valueOf(b.decodeInteger(-1));
            case ASNBuffer.TAG_REAL:
                return String.valueOf(b.decodeReal(-1));
            case ASNBuffer.TAG_DOUBLE:
                return String.valueOf(b.decodeDouble(-1));
            case ASNBuffer.TAG_ENUMERATED:
                return String.valueOf(b.decodeEnumerated(-1));
            default:
                throw new CommException("Unexpected value of tag " + b.getTagType() + " in a schedule", 255);
        }
    }
}
