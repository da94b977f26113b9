package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How the week of the month of a week-and-day rule matches: a fixed week (1 to 5), any, or the last seven days.
 */
public enum WeekRule {
    FIXED, ANY, LAST
}
