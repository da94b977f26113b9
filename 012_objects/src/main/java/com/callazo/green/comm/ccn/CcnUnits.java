package com.callazo.green.comm.ccn;

/**
 * The engineering units of CCN points, with the key of each unit's name as a point's units column
 * shows it (abbreviated) or written out. A point without units has NONE, whose name is empty.
 */
public enum CcnUnits {
    NONE("", "");

    private final String abbreviatedKey;
    private final String fullKey;

    CcnUnits(String abbreviatedKey, String fullKey) {
        this.abbreviatedKey = abbreviatedKey;
        this.fullKey = fullKey;
    }

    /** The key of the unit's name: abbreviated as in a table's units column, or written out. */
    public String getDisplayNameKey(boolean abbreviated) {
        return abbreviated ? abbreviatedKey : fullKey;
    }
}
