/*
 * Lists the BACnet object types numbered 0 through 20, each with a hyphenated lower-case name that
 * toString returns.
 */
package com.callazo.logicbuilder.foundation;

/**
 * The standard BACnet object types, each with the number the protocol gives it.
 */
public enum BACnetObjectType {
    ANALOG_INPUT(0, "analog-input"),
    ANALOG_OUTPUT(1, "analog-output"),
    ANALOG_VALUE(2, "analog-value"),
    BINARY_INPUT(3, "binary-input"),
    BINARY_OUTPUT(4, "binary-output"),
    BINARY_VALUE(5, "binary-value"),
    CALENDAR(6, "calendar"),
    COMMAND(7, "command"),
    DEVICE(8, "device"),
    EVENT_ENROLLMENT(9, "event-enrollment"),
    FILE(10, "file"),
    GROUP(11, "group"),
    LOOP(12, "loop"),
    MULTI_STATE_INPUT(13, "multi-state-input"),
    MULTI_STATE_OUTPUT(14, "multi-state-output"),
    NOTIFICATION_CLASS(15, "notification-class"),
    PROGRAM(16, "program"),
    SCHEDULE(17, "schedule"),
    AVERAGING(18, "averaging"),
    MULTI_STATE_VALUE(19, "multi-state-value"),
    TREND_LOG(20, "trend-log");

    /**
     * For every constant here the number equals its ordinal(), but only because of the declaration
     * order: a constant inserted out of order would make the two differ, so code needing the
     * protocol number should call getTypeNumber.
     */
    private final int typeNumber;
    private final String text;

    BACnetObjectType(int typeNumber, String text) {
        this.typeNumber = typeNumber;
        this.text = text;
    }

    /**
     * @return the object type number of the BACnet standard.
     */
    public int getTypeNumber() {
        return typeNumber;
    }

    /**
     * Gives text such as "multi-state-input" rather than MULTI_STATE_INPUT, so valueOf(toString())
     * throws IllegalArgumentException.
     */
    public String toString() {
        return text;
    }
}
