package com.callazo.green.common.foundation.permissions;

/**
 * The id of the author (licence holder) that owns the permissions of a file.
 */
public class PermissionsId {
    private final String id;

    public PermissionsId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof PermissionsId && String.valueOf(id).equals(String.valueOf(((PermissionsId) o).id));
    }

    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    public String toString() {
        return id;
    }
}
