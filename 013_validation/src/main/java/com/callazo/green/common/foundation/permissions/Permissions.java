/*
 * Holds the permission types granted, in an EnumSet. Manager grants or revokes types through set,
 * and copies a set into each marker it stamps.
 */
package com.callazo.green.common.foundation.permissions;

import java.util.EnumSet;
import java.util.Set;

/**
 * A set of granted permissions. A new set grants nothing.
 */
public class Permissions {
    private final Set<PermissionsType> granted = EnumSet.noneOf(PermissionsType.class);

    public Permissions() {
    }

    public Permissions(Permissions other) {
        granted.addAll(other.granted);
    }

    public boolean isPermitted(PermissionsType type) {
        return granted.contains(type);
    }

    /**
     * Package-private, so only code of this package changes a set; revoking a type that was never
     * granted changes nothing.
     */
    void set(PermissionsType type, boolean permitted) {
        if (permitted)
            granted.add(type);
        else
            granted.remove(type);
    }

    public String toString() {
        return granted.toString();
    }
}
