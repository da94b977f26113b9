/*
 * An immutable fixed time of day with hour, minute, second and hundredths, whose rule getters all
 * report FIXED. For comparison, equality and hashing it is mapped onto a GregorianCalendar pinned
 * to 1 January 1901 in the default time zone, so only the time fields decide the result. The
 * static helpers build calendars on the same anchor day, so callers can compare their results
 * directly with toCalendar.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class SimpleTimeImpl implements SimpleTime {
    private final int hour;
    private final int minute;
    private final int second;
    private final int hundredth;

    public SimpleTimeImpl(int hour, int minute, int second, int hundredth) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundredth = hundredth;
    }

    @Override
    public int getHour() {
        return hour;
    }

    @Override
    public int getMinute() {
        return minute;
    }

    @Override
    public int getSecond() {
        return second;
    }

    public int getHundredth() {
        return hundredth;
    }

    @NotNull
    public AnyRule getHourRule() {
        return AnyRule.FIXED;
    }

    @NotNull
    public AnyRule getMinuteRule() {
        return AnyRule.FIXED;
    }

    @NotNull
    public AnyRule getSecondRule() {
        return AnyRule.FIXED;
    }

    @NotNull
    public AnyRule getHundredthRule() {
        return AnyRule.FIXED;
    }

    @NotNull
    public Date toDate() {
        return toCalendar().getTime();
    }

    @Override
    @NotNull
    public Calendar toCalendar() {
        // Month 0 is January; the constructor leaves milliseconds at 0, so the hundredths are
        // added afterwards, e.g. 45 hundredths become 450 ms.
        GregorianCalendar gc = new GregorianCalendar(1901, 0, 1, hour, minute, second);
        gc.set(Calendar.MILLISECOND, hundredth*10);
        return gc;
    }

    public boolean isSimpleTime() {
        return true;
    }

    @NotNull
    public SimpleTime toSimpleTime() throws UnsupportedOperationException {
        return this;
    }

    @Override
    public int compareTo(SimpleTime o) {
        // Calendar.compareTo orders by millisecond instant, so 08:30:00.50 sorts after
        // 08:30:00.00.
        return toCalendar().compareTo(o.toCalendar());
    }

    @Override
    public String toString() {
        return "SimpleTimeImpl{" +
               "hour=" + hour +
               ", minute=" + minute +
               ", second=" + second +
               ", hundredth=" + hundredth +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SimpleTimeImpl that = (SimpleTimeImpl) o;

        // Calendar.equals checks the instant and also calendar settings such as time zone and
        // lenience; both sides are built the same way here, so in practice the time fields decide.
        return toCalendar().equals(that.toCalendar());
    }

    @Override
    public int hashCode() {
        return toCalendar().hashCode();
    }

    /**
     * Same anchor day as toCalendar but with no hundredths, so the result has 0 milliseconds.
     */
    public static Calendar toCalendar(int hour, int minute, int second) {
       return new GregorianCalendar(1901, 0, 1, hour, minute, second);
    }

    /**
     * Midnight starting 2 January 1901, one day after the anchor, so it sorts after every time
     * built on 1 January with in-range fields, including 23:59:59.99.
     */
    public static Calendar toEndOfDayCalendar() {
        return new GregorianCalendar(1901, 0, 2, 0, 0, 0);
    }
}
