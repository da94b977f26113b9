package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

/**
 * A date pattern: year, month and day each fixed or given by a rule. Getters of a part whose rule
 * is not FIXED (DAY_OF_WEEK for the day of week) throw UnsupportedOperationException.
 */
public interface DateRule {
    int getYear() throws UnsupportedOperationException;

    @NotNull
    Month getMonth() throws UnsupportedOperationException;

    int getMonthNum() throws UnsupportedOperationException;

    int getDay() throws UnsupportedOperationException;

    @NotNull
    DayOfWeek getDayOfWeek() throws UnsupportedOperationException;

    int getDayOfWeekNumber() throws UnsupportedOperationException;

    @NotNull
    YearRule getYearRule();

    @NotNull
    MonthRule getMonthRule();

    @NotNull
    DayRule getDayRule();

    /** True when year, month and day are all FIXED. */
    boolean isSimpleDate();

    @NotNull
    SimpleDate toSimpleDate() throws UnsupportedOperationException;
}
