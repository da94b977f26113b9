package com.callazo.salamander.renderer.spec.odt.property;

/**
 * Answers a named yes/no property of a project; the conditions of a document template are
 * written in these names.
 */
public interface BooleanPropertyMap {

    /**
     * @throws IllegalArgumentException when the name is not a property of the map
     */
    public boolean getValue(String propertyName);
}
