package com.callazo.green.common;

import java.util.TimeZone;

/**
 * A time zone as the first-time setup offers it on Linux: a group (a region such as "America",
 * "Europe" or "Etc") and a zone name in it ("New_York"), together the zone's tz database id.
 */
public class LinuxTimeZoneData {
    private final String id;

    private LinuxTimeZoneData(String id) {
        this.id = id;
    }

    /**
     * The zone of the group and name; a zone name that is already a full id ("Europe/Paris") is
     * taken as it is. An unknown zone gives GMT (as TimeZone does).
     */
    public static LinuxTimeZoneData getTimeZoneData(String group, String zone) {
        String name = zone == null ? "" : zone.trim();
        if (group != null && !group.trim().isEmpty() && !name.contains("/"))
            name = group.trim() + "/" + name;
        return new LinuxTimeZoneData(name);
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(id);
    }
}
