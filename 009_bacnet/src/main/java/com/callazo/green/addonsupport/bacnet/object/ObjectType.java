/*
 * Maps each standard object type to its number, from 0 up to 30, and back again; forNumber scans
 * all constants one by one.
 */
package com.callazo.green.addonsupport.bacnet.object;

/**
 * The standard BACnet object types and their numbers.
 */
public enum ObjectType {
    ANALOG_INPUT(0), ANALOG_OUTPUT(1), ANALOG_VALUE(2), BINARY_INPUT(3), BINARY_OUTPUT(4), BINARY_VALUE(5),
    CALENDAR(6), COMMAND(7), DEVICE(8), EVENT_ENROLLMENT(9), FILE(10), GROUP(11), LOOP(12), MULTI_STATE_INPUT(13),
    MULTI_STATE_OUTPUT(14), NOTIFICATION_CLASS(15), PROGRAM(16), SCHEDULE(17), AVERAGING(18), MULTI_STATE_VALUE(19),
    TREND_LOG(20), LIFE_SAFETY_POINT(21), LIFE_SAFETY_ZONE(22), ACCUMULATOR(23), PULSE_CONVERTER(24), EVENT_LOG(25),
    GLOBAL_GROUP(26), TREND_LOG_MULTIPLE(27), LOAD_CONTROL(28), STRUCTURED_VIEW(29), ACCESS_DOOR(30);

    private final short number;

    ObjectType(int number) {
        // Every listed number fits in a short, so the cast keeps each value exact.
        this.number = (short) number;
    }

    public short getNumber() {
        return number;
    }

    /** The type with this number, or null. */
    public static ObjectType forNumber(int number) {
        // Any number outside the listed ones, such as 31 or a negative value, finds no match and
        // yields null, so callers must check the result.
        for (ObjectType t : values())
            if (t.number == number)
                return t;
        return null;
    }
}
