/*
 * A binary BACview file owned by an equipment definition, with a file name, raw bytes and an
 * identifier; the owner is set by object or by id. update replaces the data and the file name in
 * one call. The comment, parent and source id setters match fields of SourceControlDef.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;

/**
 * Definition of a library record; the members are those its database implementation
 * (BacviewFileDefInstance) provides.
 */
public interface BacviewFileDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    void update(byte[] data, String fileName);

    BacviewFileDef copy(EquipmentDef newEquipment);

    void save();

    /**
     * Unlike save and delete, this is declared to throw the checked DatabaseException, so callers
     * must handle or propagate it.
     */
    void saveSourceControl() throws DatabaseException;

    boolean delete();

    BacviewFileIdentifier getIdentifier();

    void setIdentifier(BacviewFileIdentifier identifier);

    String getFileName();

    void setFileName(String fileName);

    EquipmentDef getEquipment();

    long getEquipmentID();

    void incrementEquipmentVersions();

    void setEquipment(EquipmentDef equipment);

    void setEquipmentID(long equipmentID);

    byte[] getData();

    void setData(byte[] data);

    void setComment(String comment);

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String sourceID);
}
