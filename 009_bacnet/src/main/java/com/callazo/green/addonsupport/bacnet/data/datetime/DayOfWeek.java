package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * Days of the week, numbered as BACnet does: Monday 1 to Sunday 7.
 */
public enum DayOfWeek {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    public int getNum() {
        return ordinal() + 1;
    }

    /**
     * The day with this number (1 to 7).
     *
     * @throws IllegalArgumentException for any other number
     */
    public static DayOfWeek getForNum(int num) {
        if (num < 1 || num > 7)
            throw new IllegalArgumentException("No day of week numbered " + num);
        return values()[num - 1];
    }
}
