/*
 * Narrows a time rule to one exact time of day that can be ordered and converted to a Date or
 * Calendar.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * One exact time of day.
 */
public interface SimpleTime extends TimeRule, Comparable<SimpleTime> {
    @NotNull
    Date toDate();

    @NotNull
    Calendar toCalendar();
}
