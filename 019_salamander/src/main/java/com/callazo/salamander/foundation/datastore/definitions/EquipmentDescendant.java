package com.callazo.salamander.foundation.datastore.definitions;

/**
 * A definition that belongs to an equipment definition; changing it makes a new equipment version.
 */
public interface EquipmentDescendant {

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();
}
