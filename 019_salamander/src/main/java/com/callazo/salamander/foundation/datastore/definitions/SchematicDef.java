/*
 * Declares a schematic file owned by one equipment: data bytes, a SchematicType, a
 * SchematicIdentifier and a file name, with setter-only comment, parent and source id fields.
 * update replaces the data, type and file name together, save and the checked saveSourceControl
 * store it, and copy builds the schematic for another equipment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

/**
 * Definition of a library record; the members are those its database implementation
 * (SchematicDefInstance) provides.
 */
public interface SchematicDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    SchematicType getType();

    void setType(SchematicType type);

    byte[] getData();

    void setData(byte[] data);

    SchematicIdentifier getIdentifier();

    void setIdentifier(SchematicIdentifier identifier);

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    EquipmentDef getEquipment();

    void setEquipment(EquipmentDef equipment);

    String getFileName();

    void setFileName(String fileName);

    void setComment(String comment);

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String sourceID);

    void update(byte[] data, SchematicType type, String fileName);

    SchematicDef copy(EquipmentDef equipmentDef);

    /**
     * Takes no arguments, unlike the ParseFileDef form that receives the target equipment.
     */
    String getCopySourceControlComment();

    void save();

    /**
     * Declares DatabaseException, so callers must catch or rethrow it.
     */
    void saveSourceControl() throws DatabaseException;

    boolean delete();

    void incrementEquipmentVersions();
}
