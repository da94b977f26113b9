package com.callazo.logicbuilder.foundation.properties;

/**
 * A property path together with the name the user sees for that property.
 */
public class PathWithDisplayName extends PathInstance {

    private final String displayName;

    public PathWithDisplayName(String path, String attribute, String displayName) {
        super(path, attribute);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
