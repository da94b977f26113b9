/*
 * Holds one link between an equipment and a driver, with a flag marking it as the default, and
 * persists it through DriverUsageMapper. The equipment and driver are stored as IDs and reloaded
 * from the database on each get. Deleting the link or changing the default flag bumps the linked
 * equipment's version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class DriverUsageDefInstance implements DriverUsageDef{

    private SALCrossDatabase database;

    private long id;
    private long equipmentID;
    /**
     * ID of the linked driver. setDriverDef, setDriverID and setICEID all write this field.
     */
    private long driverID ;
    private boolean isDefault;

    public DriverUsageDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        return database.driverUsageTable.tableSchema.getName();
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef) {
        this.equipmentID = equipmentDef.getID();
    }

    @Override
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void incrementEquipmentVersions() {
        // The equipment lookup result is dereferenced directly, so the equipment row must exist.
        getEquipment().incrementVersion();
    }

    public void setDriverID(long driverID) {
        this.driverID = driverID;
    }

    @Override
    public void setDriverDef(DriverDef driverDef) {
        this.driverID = driverDef.getID();
    }


    public void setICEID(long iceID) {
        this.driverID = iceID;
    }

    public long getICEID() {
        return driverID;
    }

    @Override
    public DriverDef getDriverDef() {
        return DriverMapper.findByID(database, driverID);
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public void save() {
        try {
            DriverUsageMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public boolean delete() {
        boolean result = true;
        try {
            // The row is removed first and the version is bumped afterwards. If the removal
            // throws, the trace is printed, no bump happens and false is returned.
            DriverUsageMapper.delete(database, this.id);
            incrementEquipmentVersions();
        }
        catch(DatabaseException e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public DriverUsageDef copy(EquipmentDef equipmentDef) {
        try{
            // The copy points at the given equipment but keeps this link's driver and default
            // flag. Returns null on a database failure.
            return DriverUsageMapper.createDriverUsageDef(database, equipmentDef, getDriverDef(), isDefault);
        }
        catch(DatabaseException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void update(boolean isDefault) {
        // Must be computed before setIsDefault, which would make the old and new flags equal.
        // Example: stored true with argument false gives true, so the version is bumped after
        // saving; true to true saves without a bump.
        boolean shouldIncrement = shouldIncrementEquipmentVersion(isDefault);
        setIsDefault(isDefault);
        save();
        if (shouldIncrement){
            incrementEquipmentVersions();
        }
    }

    @Override
    public String toString() {
        return "id=" + id +
                " equipmentID=" + equipmentID +
                " driverID=" + driverID +
                " isDefault=" + isDefault;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlobalICEReferenceDef)) return false;
        GlobalICEReferenceDef otherObject = (GlobalICEReferenceDef) object;
        return otherObject.getID() == id &&
                otherObject.getEquipmentID() == equipmentID &&
                otherObject.getICEID() == driverID;
    }

    private boolean shouldIncrementEquipmentVersion(boolean isDefault){
        return isDefault() != isDefault;
    }
}
