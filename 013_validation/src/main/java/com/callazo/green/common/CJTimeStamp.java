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

    public CJTimeContent getTime() {
        return time;
    }

    public byte[] getDateAsASN() {
        return date.toASN();
    }

    public byte[] getTimeAsASN() {
        return time.toASN();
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
