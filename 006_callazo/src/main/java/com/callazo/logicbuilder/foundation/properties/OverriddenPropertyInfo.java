package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * A default property value of a library's definition that a channel's override file replaces: where
 * the property is and the value it gets.
 */
public class OverriddenPropertyInfo {
    private final Path path;
    private final String value;

    public OverriddenPropertyInfo(Path path, String value) {
        this.path = path;
        this.value = value;
    }

    public Path getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }
}
