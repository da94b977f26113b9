/*
 * Holds a vendor channel name, trimmed and with null stored as empty, and compares and hashes it
 * without regard to case.
 */
package com.callazo.green.common.foundation.permissions;

/**
 * A vendor channel (e.g. "carrier"); compared ignoring case.
 */
public class VendorId {
    private final String id;

    public VendorId(String id) {
        this.id = id == null ? "" : id.trim();
    }

    public static VendorId makeCarrier() {
        return new VendorId("carrier");
    }

    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof VendorId && id.equalsIgnoreCase(((VendorId) o).id);
    }

    public int hashCode() {
        // Lower-casing matches the case-blind equals, so "Carrier" and "carrier" hash alike.
        return id.toLowerCase().hashCode();
    }

    public String toString() {
        return id;
    }
}
