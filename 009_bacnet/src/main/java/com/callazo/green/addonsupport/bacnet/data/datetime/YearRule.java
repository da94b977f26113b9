package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How the year of a date rule matches.
 */
public enum YearRule {
    FIXED, ANY
}
