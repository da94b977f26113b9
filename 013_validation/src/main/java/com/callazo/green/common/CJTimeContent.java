package com.callazo.green.common;

/**
 * A time of day as BACnet carries it: hour, minute, second and hundredths, 255 meaning "any".
 */
public class CJTimeContent {
    public int hour;
    public int minute;
    public int second;
    public int hundred;

    /** Midnight. */
    public CJTimeContent() {
    }

    public CJTimeContent(int hour, int minute, int second, int hundred) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundred = hundred;
    }

    /** The time of day of the calendar. */
    public static CJTimeContent fromCalendar(java.util.Calendar calendar) {
        return new CJTimeContent(calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE),
                calendar.get(java.util.Calendar.SECOND), calendar.get(java.util.Calendar.MILLISECOND) / 10);
    }

    /**
     * The time as the locale writes a time of day.
     * @param withSeconds whether the seconds are shown too
     */
    public static String formatTime(CJTimeContent time, java.util.Locale locale, boolean withSeconds) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(locale);
        calendar.clear();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, time.hour);
        calendar.set(java.util.Calendar.MINUTE, time.minute);
        calendar.set(java.util.Calendar.SECOND, time.second);
        return java.text.DateFormat.getTimeInstance(withSeconds ? java.text.DateFormat.MEDIUM : java.text.DateFormat.SHORT, locale)
                .format(calendar.getTime());
    }

    /**
     * Sets the time from text "hh[:mm[:ss[:hh]]]" (the separators may also be '.'); parts that are
     * missing are 0.
     * @throws NumberFormatException when a part is no number
     */
    public void parse(String text) {
        String[] parts = text.trim().split("[:.]");
        int[] fields = new int[4];
        for (int i = 0; i < fields.length && i < parts.length; i++)
            fields[i] = Integer.parseInt(parts[i].trim());
        hour = fields[0];
        minute = fields[1];
        second = fields[2];
        hundred = fields[3];
    }

    /** The four octets of a BACnet time. */
    public byte[] toASN() {
        return new byte[]{(byte) hour, (byte) minute, (byte) second, (byte) hundred};
    }

    public void fromASN(byte[] bytes) {
        hour = bytes[0] & 0xFF;
        minute = bytes[1] & 0xFF;
        second = bytes[2] & 0xFF;
        hundred = bytes[3] & 0xFF;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CJTimeContent)) return false;
        CJTimeContent t = (CJTimeContent) o;
        return hour == t.hour && minute == t.minute && second == t.second && hundred == t.hundred;
    }

    @Override
    public int hashCode() {
        return ((hour * 61 + minute) * 61 + second) * 101 + hundred;
    }

    @Override
    public String toString() {
        return hour + ":" + minute + ":" + second + "." + hundred;
    }
}
