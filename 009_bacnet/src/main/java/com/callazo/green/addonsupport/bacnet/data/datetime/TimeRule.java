package com.callazo.green.addonsupport.bacnet.data.datetime;

import org.jetbrains.annotations.NotNull;

/**
 * A time-of-day pattern: hour, minute, second and hundredth each fixed or ANY. Getters of a part
 * whose rule is not FIXED throw UnsupportedOperationException.
 */
public interface TimeRule {
    int getHour() throws UnsupportedOperationException;

    int getMinute() throws UnsupportedOperationException;

    int getSecond() throws UnsupportedOperationException;

    int getHundredth() throws UnsupportedOperationException;

    @NotNull
    AnyRule getHourRule();

    @NotNull
    AnyRule getMinuteRule();

    @NotNull
    AnyRule getSecondRule();

    @NotNull
    AnyRule getHundredthRule();

    /** True when every part is FIXED. */
    boolean isSimpleTime();

    @NotNull
    SimpleTime toSimpleTime() throws UnsupportedOperationException;
}
