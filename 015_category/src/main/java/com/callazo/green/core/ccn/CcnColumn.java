package com.callazo.green.core.ccn;

/**
 * The columns of a row of a CCN table (CcnRow.get).
 */
public enum CcnColumn {
    NAME, VALUE, UNITS, DESCRIPTION, URL,
    /** A point's status and the level it is forced at (points tables). */
    STATUS, FORCE_LEVEL,
    /** An alarm's device, its bus and element, the alarm's type, source and level, its time and date (alarm tables). */
    DEVICE_NAME, BUS, ELEMENT, TYPE, SOURCE, LEVEL, TIME, DATE,
    /** An alarm's text: its own, or the one its index names in the device's text table. */
    CUSTOM_TEXT, INDEXED_TEXT,
    /** The variable an alarm is about, its value and the limit it passed. */
    ALARM_VARIABLE, ALARM_VALUE, ALARM_LIMIT
}
