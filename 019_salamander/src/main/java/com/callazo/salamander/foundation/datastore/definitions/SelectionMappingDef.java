/*
 * Declares a selection mapping file owned by one equipment, held as bytes with a file name. save
 * and the checked saveSourceControl store it, and copy takes the equipment for the new record; the
 * members match LonMappingDef's apart from copy's return type.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;

/**
 * Definition of a library record; the members are those its database implementation
 * (SelectionMappingDefInstance) provides.
 */
public interface SelectionMappingDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    long getEquipmentID();

    void setEquipment(EquipmentDef equipmentDef);

    void setEquipmentID(long equipmentID);

    EquipmentDef getEquipment();

    void save();

    void saveSourceControl() throws DatabaseException;

    SelectionMappingDef copy(EquipmentDef equipmentDef);

    void incrementEquipmentVersions();

    boolean delete();

    byte[] getData();

    void setData(byte[] data);

    /**
     * The comment, parent and source id members are setters only; no getter reads them back.
     */
    void setComment(String comment);

    void setFileName(String fileName);

    String getFileName();

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String sourceID);
}
