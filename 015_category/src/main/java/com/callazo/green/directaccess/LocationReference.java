package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Location;

/**
 * A location of the core handed to add-ons: it names a node by its path and holds no session.
 */
public class LocationReference implements Location {
    private final String path;

    LocationReference(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocationReference && ((LocationReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
