package com.callazo.green.common;

import java.util.TimeZone;

/**
 * Time zones as the product names them.
 */
public class CJTimeZone {
    private CJTimeZone() {
    }

    /**
     * The id of a time zone of that display name (e.g. "Central European Standard Time" gives
     * "Europe/Berlin", the first such zone), or of that id; the JVM's default zone's id when there
     * is none.
     */
    public static String getTZId(String displayName) {
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if (id.equals(displayName) || zone.getDisplayName().equals(displayName))
                return id;
        }
        return TimeZone.getDefault().getID();
    }
}
