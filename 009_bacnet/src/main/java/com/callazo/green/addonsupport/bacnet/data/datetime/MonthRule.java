package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How the month of a date rule matches: one fixed month, any, or every odd or even month.
 */
public enum MonthRule {
    FIXED, ANY, ODD, EVEN
}
