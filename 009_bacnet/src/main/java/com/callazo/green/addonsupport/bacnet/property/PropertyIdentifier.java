/*
 * Pairs a property number with a display name; equality and hash use the number alone, so
 * presentValue and forId(85) are equal keys even though they print differently.
 */
package com.callazo.green.addonsupport.bacnet.property;

/**
 * A BACnet property identifier number with a name. Equal numbers are equal identifiers.
 */
public final class PropertyIdentifier {
    private final int id;
    private final String name;

    public PropertyIdentifier(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyIdentifier && id == ((PropertyIdentifier) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Prints the name and then the number, as in presentValue(85).
        return name + "(" + id + ")";
    }
}
