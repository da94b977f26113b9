package com.callazo.salamander.foundation.types;

/**
 * The field protocol a library's equipment supports (file attribute supported_protocol).
 */
public enum Protocol {
    BACNET,
    CCN,
    LON,
    MODBUS,
    ;

    /** Case-insensitive; null, empty or unknown text gives BACNET. */
    public static Protocol fromString(String value) {
        if (value != null) {
            for (Protocol protocol : values()) {
                if (protocol.name().equalsIgnoreCase(value.trim()))
                    return protocol;
            }
        }
        return BACNET;
    }
}
