package com.callazo.salamander.foundation.types;

/**
 * The kind of a point of an equipment's point list. The hardware points (analog and binary
 * inputs and outputs) come first, then the software values; Point.getTypeIndex relies on this
 * order.
 */
public enum PointType {
    AI,
    AO,
    BI,
    BO,
    AV,
    BV,
    LOOP,
    SCHEDULE,
    ;

    /** Case-insensitive; null or unknown text gives null. */
    public static PointType fromString(String value) {
        if (value != null) {
            for (PointType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim()))
                    return type;
            }
        }
        return null;
    }
}
