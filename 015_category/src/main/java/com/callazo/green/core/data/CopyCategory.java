package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

/**
 * What a global copy copies from the source equipment to the equipment of the same definition.
 * A category's name is the request parameter that selects it (with the value "true").
 */
public enum CopyCategory {
    /** The values of the nodes below the equipment, each to the node at the same path. */
    PARAMETERS("parameters");

    private final String name;

    private CopyCategory(String name) {
        this.name = name;
    }

    /**
     * The category of that name.
     * @throws CJDataValueException when no category has the name
     */
    public static CopyCategory fromString(String name) throws CJDataValueException {
        for (CopyCategory category : values()) {
            if (category.name.equals(name))
                return category;
        }
        throw new CJDataValueException("Not a copy category: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
