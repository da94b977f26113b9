package com.callazo.green.common;

import java.util.Calendar;

/**
 * A date as BACnet carries it, with the product's codes for wildcards: year 0 (any year), month 0
 * (any month), 13 (odd months), 14 (even months), day 0 (any day), 32 (last day of the month) and
 * day of week 0 (any, otherwise 1 = Monday .. 7 = Sunday). The year is the full year, e.g. 2012.
 */
public class CJDateContent {
    public int year;
    public int month;
    public int day;
    public int dayOfWeek;

    /** An empty date: every field is "any". */
    public CJDateContent() {
    }

    public CJDateContent(int year, int month, int day, int dayOfWeek) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayOfWeek = dayOfWeek;
    }

    /** The date of the calendar. */
    public static CJDateContent fromCalendar(Calendar calendar) {
        return new CJDateContent(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                getCompatibleDayOfWeek(calendar));
    }

    /**
     * The day of week of the calendar in the product's numbering, Monday 1 to Sunday 7.
     */
    public static int getCompatibleDayOfWeek(Calendar calendar) {
        int dow = calendar.get(Calendar.DAY_OF_WEEK); // Sunday 1 .. Saturday 7
        return dow == Calendar.SUNDAY ? 7 : dow - 1;
    }

    /**
     * The four octets of a BACnet date: year - 1900, month, day, day of week; 0xFF for "any".
     */
    public byte[] toASN() {
        return new byte[]{
                year <= 0 ? (byte) 0xFF : (byte) (year - 1900),
                toOctet(month),
                toOctet(day),
                toOctet(dayOfWeek)};
    }

    private static byte toOctet(int value) {
        return value <= 0 || value > 254 ? (byte) 0xFF : (byte) value;
    }

    /** Reads the four octets of a BACnet date, 0xFF ("any") becoming 0. */
    public void fromASN(byte[] bytes) {
        int y = bytes[0] & 0xFF;
        year = y == 0xFF ? 0 : y + 1900;
        month = fromOctet(bytes[1]);
        day = fromOctet(bytes[2]);
        dayOfWeek = fromOctet(bytes[3]);
    }

    private static int fromOctet(byte b) {
        int v = b & 0xFF;
        return v == 0xFF ? 0 : v;
    }

    /** Whether this date comes after the other (by year, month and day). */
    public boolean after(CJDateContent other) {
        return compareDay(other) > 0;
    }

    public boolean before(CJDateContent other) {
        return compareDay(other) < 0;
    }

    /** Whether this date comes before the day of the moment (in this machine's time zone). */
    public boolean before(java.util.Date moment) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(moment);
        return before(fromCalendar(c));
    }

    private int compareDay(CJDateContent other) {
        return Integer.compare((year * 13 + month) * 32 + day, (other.year * 13 + other.month) * 32 + other.day);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CJDateContent)) return false;
        CJDateContent d = (CJDateContent) o;
        return year == d.year && month == d.month && day == d.day && dayOfWeek == d.dayOfWeek;
    }

    @Override
    public int hashCode() {
        return ((year * 31 + month) * 31 + day) * 31 + dayOfWeek;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + day + " (" + dayOfWeek + ")";
    }
}
