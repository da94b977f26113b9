/*
 * Declares a named parse file owned by one equipment, with binary data, a ParseFileIdentifier and
 * setter-only comment, parent and source id fields. save and the checked saveSourceControl store
 * it, and copy builds it for another equipment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;

/**
 * Definition of a library record; the members are those its database implementation
 * (ParseFileDefInstance) provides.
 */
public interface ParseFileDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    String getName();

    void setName(String name);

    ParseFileIdentifier getIdentifier();

    void setIdentifier(ParseFileIdentifier identifier);

    long getEquipmentID();

    void setEquipmentID(long equipmentID);

    EquipmentDef getEquipment();

    void setEquipment(EquipmentDef equipmentDef);

    byte[] getData();

    void setData(byte[] data);

    void setComment(String comment);

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String sourceID);

    ParseFileDef copy(EquipmentDef equipmentDef);

    /**
     * Takes the target equipment, whereas SchematicDef.getCopySourceControlComment takes no
     * argument.
     */
    String getCopySourceControlComment(EquipmentDef equipmentDef);

    /**
     * The only update argument is a file name; the interface has no file-name getter, only getName
     * and setName.
     */
    void update(String fileName);

    void save();

    void saveSourceControl() throws DatabaseException;

    boolean delete();

    void incrementEquipmentVersions();
}
