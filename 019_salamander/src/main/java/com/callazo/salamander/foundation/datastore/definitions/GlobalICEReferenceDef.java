/*
 * Declares a reference record that ties one equipment definition to one ICE definition, holding
 * each both as an id and as an object, while copy produces the same reference for another
 * equipment. Unlike most records in this package it does not extend EquipmentDescendant.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (GlobalICEReferenceDefInstance) provides.
 */
public interface GlobalICEReferenceDef extends Identifiable {

    long getID();

    void setID(long id);

    String getDBTableName();

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    void setEquipmentDef(EquipmentDef equipmentDef);

    EquipmentDef getEquipmentDef();

    void setICEDef(ICEDef iceDef);

    void setICEID(long id);

    long getICEID();

    ICEDef getICEDef();

    void save();

    boolean delete();

    GlobalICEReferenceDef copy(EquipmentDef equipmentDef);
}
