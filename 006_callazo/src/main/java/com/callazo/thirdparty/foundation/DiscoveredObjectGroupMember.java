/*
 * Ties a discovered object to the group that contains it and to the generator information for it.
 * All three are set once in the constructor, held in final fields and exposed through getters;
 * toString combines the object with the group's name.
 */
package com.callazo.thirdparty.foundation;

/**
 * One discovered object as a member of a group, with what the generator is to make of it.
 */
public class DiscoveredObjectGroupMember {
    private final DiscoveredObjectGroup parentGroup;
    private final DiscoveredObject discoveredObject;
    private final GeneratorObjectInfo generatorObjectInfo;

    /**
     * Package-private, so members can be created only by code in this package.
     */
    DiscoveredObjectGroupMember(DiscoveredObjectGroup parentGroup, DiscoveredObject discoveredObject, GeneratorObjectInfo generatorObjectInfo) {
        this.parentGroup = parentGroup;
        this.discoveredObject = discoveredObject;
        this.generatorObjectInfo = generatorObjectInfo;
    }

    public DiscoveredObjectGroup getParentGroup() {
        return parentGroup;
    }

    public DiscoveredObject getDiscoveredObject() {
        return discoveredObject;
    }

    public GeneratorObjectInfo getGeneratorObjectInfo() {
        return generatorObjectInfo;
    }

    public String toString() {
        // Reads as the object, then " in ", then the group's name; a null parentGroup would make
        // this throw NullPointerException.
        return discoveredObject + " in " + parentGroup.getName();
    }
}
