package com.callazo.green.common.comm;

/**
 * The kinds of network a controller's MAC address belongs to.
 */
public enum MediaType {
    UNKNOWN, BACNET_IP, ETHERNET, ARCNET, MS_TP, CMNET;

    /** The constant with this name, ignoring case; UNKNOWN for anything else. */
    public static MediaType fromString(String name) {
        if (name != null) {
            for (MediaType t : values())
                if (t.name().equalsIgnoreCase(name.trim()))
                    return t;
        }
        return UNKNOWN;
    }
}
