package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

/**
 * A property that microblock definitions may carry under a name of their own choosing and that
 * the program looks up by its meaning (the display name, the description, ...).
 */
public final class WellKnownProperty {
    private final String name;

    WellKnownProperty(String name) {
        this.name = name;
    }

    /**
     * @return the name the definitions file the property under in their well-known properties.
     */
    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
