package com.callazo.green.comm.bacnet.protocol;

/**
 * The object types a device can hold, with their BACnet object type number and the short name
 * device settings use for them ("AV.instances=1,2"). COLLECTOR and TABLE are proprietary types.
 * MULISTATE_INPUT and MULITSTATE_OUTPUT are spelled as their callers name them.
 */
public enum BACnetObjectsSupported {
    ANALOG_INPUT(0, "AI"),
    ANALOG_OUTPUT(1, "AO"),
    ANALOG_VALUE(2, "AV"),
    BINARY_INPUT(3, "BI"),
    BINARY_OUTPUT(4, "BO"),
    BINARY_VALUE(5, "BV"),
    DEVICE(8, "DEV"),
    EVENT_ENROLLMENT(9, "EE"),
    FILE(10, "FILE"),
    MULISTATE_INPUT(13, "MSI"),
    MULITSTATE_OUTPUT(14, "MSO"),
    NOTIFICATION_CLASS(15, "NC"),
    PROGRAM(16, "PRG"),
    SCHEDULE(17, "SCH"),
    MULTISTATE_VALUE(19, "MSV"),
    TREND_LOG(20, "TL"),
    TREND_LOG_MULTIPLE(27, "TLM"),
    COLLECTOR(771, "COLLECTOR"),
    TABLE(773, "TABLE");

    private final int objectType;
    private final String shortName;

    BACnetObjectsSupported(int objectType, String shortName) {
        this.objectType = objectType;
        this.shortName = shortName;
    }

    public int getObjectType() {
        return objectType;
    }

    public String getShortName() {
        return shortName;
    }

    /** The constant of the object type number, or null. */
    public static BACnetObjectsSupported forType(int objectType) {
        for (BACnetObjectsSupported o : values())
            if (o.objectType == objectType)
                return o;
        return null;
    }
}
