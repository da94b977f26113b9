package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * One exact calendar date.
 */
public interface SimpleDate extends DateRule, Comparable<SimpleDate> {
    /** Local midnight at the start of the date. */
    @NotNull
    Date toDate();

    @NotNull
    Calendar toCalendar();
}
