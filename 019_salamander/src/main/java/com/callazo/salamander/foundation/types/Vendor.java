package com.callazo.salamander.foundation.types;

/**
 * The vendor channel a library belongs to.
 */
public enum Vendor {
    ALC("ALC"),
    Carrier("Carrier"),
    Advante3ch("Advante3ch"),
    UNKNOWN("Unknown"),
    ;
    private final String displayName;

    Vendor(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The vendor whose display or constant name matches (ignoring case); UNKNOWN otherwise. */
    public static Vendor getVendorFromName(String name) {
        if (name != null) {
            for (Vendor vendor : values()) {
                if (vendor.displayName.equalsIgnoreCase(name.trim()) || vendor.name().equalsIgnoreCase(name.trim()))
                    return vendor;
            }
        }
        return UNKNOWN;
    }
}
