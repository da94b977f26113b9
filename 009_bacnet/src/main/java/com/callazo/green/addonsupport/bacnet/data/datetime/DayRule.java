package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How the day of a date rule matches: one fixed day, any, every given weekday, or the last day of the month.
 */
public enum DayRule {
    FIXED, ANY, DAY_OF_WEEK, LAST_OF_MONTH
}
