/*
 * Holds a file attached to an equipment definition: its name, description, file name, raw bytes
 * and identifier. The owner can be set either as a definition object or as an id. The setComment,
 * setParentID, setParentName and setSourceID setters match fields of SourceControlDef.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;

/**
 * Definition of a library record; the members are those its database implementation
 * (AttachmentDefInstance) provides.
 */
public interface AttachmentDef extends Identifiable, EquipmentDescendant {

    long getID();

    void setID(long id);

    String getDBTableName();

    long getEquipmentID();

    void setEquipment(EquipmentDef equipmentDef);

    void setEquipmentID(long equipmentID);

    EquipmentDef getEquipment();

    void update(String fileName, String description);

    void save();

    /**
     * Of all the members here, only this one is declared to throw the checked DatabaseException,
     * so callers must catch or rethrow it, which plain save does not require.
     */
    void saveSourceControl() throws DatabaseException;

    /**
     * copy takes the target equipment definition, so the copy can belong to a different equipment
     * than the original.
     */
    AttachmentDef copy(EquipmentDef equipmentDef);

    void incrementEquipmentVersions();

    boolean delete();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    byte[] getData();

    void setData(byte[] data);

    AttachmentIdentifier getIdentifier();

    void setIdentifier(AttachmentIdentifier identifier);

    void setComment(String comment);

    void setFileName(String fileName);

    String getFileName();

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String sourceID);
}
