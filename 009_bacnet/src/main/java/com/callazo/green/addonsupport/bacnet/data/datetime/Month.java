package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * Months, numbered January 1 to December 12.
 */
public enum Month {
    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

    public int getNum() {
        return ordinal() + 1;
    }

    /**
     * The month with this number (1 to 12).
     *
     * @throws IllegalArgumentException for any other number
     */
    public static Month getForNum(int num) {
        if (num < 1 || num > 12)
            throw new IllegalArgumentException("No month numbered " + num);
        return values()[num - 1];
    }
}
