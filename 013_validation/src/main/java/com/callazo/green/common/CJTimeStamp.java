package com.callazo.green.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date and a time of day together. An empty time stamp has "any" date and time 00:00.
 */
public class CJTimeStamp {
    private final CJDateContent date;
    private final CJTimeContent time;

    public CJTimeStamp() {
        this(new CJDateContent(), new CJTimeContent());
    }

    public CJTimeStamp(CJDateContent date, CJTimeContent time) {
        this.date = date;
        this.time = time;
    }

    /** The local date and time of the given moment. */
    public CJTimeStamp(Date moment) {
        this(toCalendar(moment));
    }

    public CJTimeStamp(Calendar c) {
        this(new CJDateContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        CJDateContent.getCompatibleDayOfWeek(c)),
                new CJTimeContent(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                        c.get(Calendar.MILLISECOND) / 10));
    }

    private static Calendar toCalendar(Date moment) {
        Calendar c = new GregorianCalendar();
        c.setTime(moment);
        return c;
    }

    public CJDateContent getDate() {
        return date;
    }

    public CJDateContent getDateContent() {
        return date;
    }

    public CJTimeContent getTimeContent() {
        return time;
    }

    public CJTimeContent getTime() {
        return time;
    }

    public byte[] getDateAsASN() {
        return date.toASN();
    }

    public byte[] getTimeAsASN() {
        return time.toASN();
    }

    /**
     * The date's local wall-clock time read as if it were GMT: the local time of 1970-01-01 00:00
     * gives 0, whatever the time zone.
     */
    public static long getMillisAtGmt(Date date) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        return date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }

    /**
     * The date whose local wall-clock time is the GMT time of the milliseconds given as text (the
     * reverse of getMillisAtGmt). Text that is no number gives the date of 0.
     */
    public static Date getDateAtGmt(String millisAtGmt) {
        long millis;
        try {
            millis = Long.parseLong(millisAtGmt.trim());
        } catch (NumberFormatException | NullPointerException e) {
            millis = 0;
        }
        Calendar gmt = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
        gmt.setTimeInMillis(millis);
        Calendar local = new GregorianCalendar();
        local.clear();
        local.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH),
                gmt.get(Calendar.HOUR_OF_DAY), gmt.get(Calendar.MINUTE), gmt.get(Calendar.SECOND));
        local.set(Calendar.MILLISECOND, gmt.get(Calendar.MILLISECOND));
        return local.getTime();
    }

    /** The local moment this time stamp names; it must have a full date. */
    public Date toDate() {
        Calendar c = new GregorianCalendar(date.year, date.month - 1, date.day,
                time.hour == 255 ? 0 : time.hour, time.minute == 255 ? 0 : time.minute, time.second == 255 ? 0 : time.second);
        c.set(Calendar.MILLISECOND, time.hundred == 255 ? 0 : time.hundred * 10);
        return c.getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CJTimeStamp)) return false;
        CJTimeStamp t = (CJTimeStamp) o;
        return date.equals(t.date) && time.equals(t.time);
    }

    @Override
    public int hashCode() {
        return date.hashCode() * 31 + time.hashCode();
    }

    @Override
    public String toString() {
        return date + " " + time;
    }
}
