package com.callazo.green.core.data;

/**
 * A value set of an equipment definition: a named set of parameter values its equipment can take
 * (see CoreEquipmentNode.getValueSets).
 */
public class ValueSetMap {
    private final String vsRefName;
    private final String name;

    ValueSetMap(String vsRefName, String name) {
        this.vsRefName = vsRefName;
        this.name = name;
    }

    /** The value set's reference name. */
    public String getVsRefName() {
        return vsRefName;
    }

    /** The value set's display name. */
    public String getName() {
        return name;
    }
}
