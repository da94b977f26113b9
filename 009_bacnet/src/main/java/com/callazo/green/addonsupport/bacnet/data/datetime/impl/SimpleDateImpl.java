/*
 * An immutable, fully fixed calendar date: year, month and day are stored as given, every rule
 * getter reports FIXED, and the day-of-week getters throw instead of computing a weekday.
 * Ordering, equality and hashing all go through toDate, so instances compare by the java.util.Date
 * built from their fields in the default time zone. toSimpleDate returns the instance itself.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

/**
 * Convenience class for representing an exact calendar date.
 */
public class SimpleDateImpl implements SimpleDate {
    private final int year;
    @NotNull
    private final Month month;
    private final int day;

    /**
     * No range check is made, and Date and GregorianCalendar are lenient by default, so an
     * out-of-range day rolls over when converted; for example year 2021, April, day 31 resolves to
     * 1 May 2021.
     */
    public SimpleDateImpl(int year, @NotNull Month month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public int getYear() {
        return year;
    }

    @NotNull
    public Month getMonth() {
        return month;
    }

    @Override
    public int getMonthNum() {
        return month.getNum();
    }

    @Override
    public int getDay() {
        return day;
    }

    @NotNull
    public DayOfWeek getDayOfWeek() {
        throw new UnsupportedOperationException("SimpleDate does not support the getDayOfWeek method");
    }

    public int getDayOfWeekNumber() {
        throw new UnsupportedOperationException("SimpleDate does not support the getDayOfWeekNumber method");
    }

    @NotNull
    public YearRule getYearRule() {
        return YearRule.FIXED;
    }

    @NotNull
    public MonthRule getMonthRule() {
        return MonthRule.FIXED;
    }

    @NotNull
    public DayRule getDayRule() {
        return DayRule.FIXED;
    }

    @Override
    @NotNull
    public Date toDate() {
        // Date's deprecated constructor takes the year minus 1900 and a zero-based month, so
        // 2024-03-05 becomes new Date(124, 2, 5) at local midnight.
        return new Date(getYear()-1900, getMonthNum()-1, getDay());
    }

    @NotNull
    public Calendar toCalendar() {
        return new GregorianCalendar(getYear(), getMonthNum()-1, getDay());
    }

    public boolean isSimpleDate() {
        return true;
    }

    @NotNull
    public SimpleDate toSimpleDate() throws UnsupportedOperationException {
        return this;
    }

    @Override
    public int compareTo(SimpleDate o) {
        // Ordering is by the resolved instant of each Date, so the other SimpleDate must be able
        // to produce toDate.
        return toDate().compareTo(o.toDate());
    }

    @Override
    public String toString() {
        return "SimpleDateImpl{" +
               "year=" + year +
               ", month=" + month +
               ", day=" + day +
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

        SimpleDateImpl that = (SimpleDateImpl) o;

        // Equality compares resolved dates rather than raw fields, so April 31 and May 1 of the
        // same year are equal; hashCode uses the same Date, so equal instances hash alike.
        return toDate().equals(that.toDate());
    }

    @Override
    public int hashCode() {
        return toDate().hashCode();
    }
}
