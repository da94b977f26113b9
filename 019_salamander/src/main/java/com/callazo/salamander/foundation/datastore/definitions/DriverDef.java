/*
 * A driver file with a name and raw bytes, reachable from an equipment definition. It has the same
 * comment, parent and source id setters and saveSourceControl as the other file-holding
 * definitions. It extends only Identifiable, not EquipmentDescendant, even though getEquipment is
 * declared.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (DriverDefInstance) provides.
 */
public interface DriverDef extends Identifiable {

    long getID();

    void setID(long id);

    String getDBTableName();

    String getName();

    void setName(String name);

    byte[] getData();

    void setData(byte[] data);

    EquipmentDef getEquipment();

    void setComment(String comment);

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String sourceID);

    void update(String fileName, String comment);

    void save();

    void saveSourceControl() throws DatabaseException;

    boolean delete();
}
