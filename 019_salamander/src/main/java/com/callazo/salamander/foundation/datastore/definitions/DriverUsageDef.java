/*
 * Links an equipment definition to a driver and an ICE, with a default flag. The driver is set by
 * object or by id, but the ICE only by id. update changes just the default flag, and copy takes
 * the target equipment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (DriverUsageDefInstance) provides.
 */
public interface DriverUsageDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    void setEquipment(EquipmentDef equipmentDef);

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void setDriverID(long driverID);

    void setDriverDef(DriverDef driverDef);

    void setICEID(long iceID);

    /**
     * A primitive long, unlike the boxed ICE ids of the text definitions, so it can never be null.
     */
    long getICEID();

    DriverDef getDriverDef();

    boolean isDefault();

    void setIsDefault(boolean isDefault);

    void save();

    boolean delete();

    DriverUsageDef copy(EquipmentDef equipmentDef);

    void update(boolean isDefault);
}
