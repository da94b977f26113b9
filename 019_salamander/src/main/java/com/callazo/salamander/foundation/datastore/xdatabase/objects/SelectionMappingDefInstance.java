/*
 * Holds one selection-mapping row in memory (equipment id and binary data) and persists it through
 * SelectionMappingMapper. File name, comment, parent id, parent name and source id are held as
 * transient values for source control. When a parent name is set, save first writes a
 * source-control entry of type SelectionMapping and then the row. delete bumps the owning
 * equipment's version before removing the row, and copy creates a new mapping under other
 * equipment.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SelectionMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class SelectionMappingDefInstance implements SelectionMappingDef {
    private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    private byte[] data;

    // Transient Values - used for source control
    private String comment;
    private String fileName;
    private long parent_id;
    private String parent_name;
    private String source_id;

    public SelectionMappingDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.attachmentTable.tableSchema.getName();
    }

    public long getEquipmentID() {
        return equipmentID;
    }

    public void setEquipment(EquipmentDef equipmentDef) {
        this.equipmentID = equipmentDef.getID();
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    /**
     * Looks up the equipment by its stored id on every call; nothing is cached.
     */
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    /**
     * Order matters: if the source-control write throws, the mapping is not saved, and the
     * DatabaseException comes back wrapped in a RuntimeException.
     */
    public void save() {
        try {
            saveSourceControl();
            SelectionMappingMapper.save(database, this);
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveSourceControl() throws DatabaseException {
        // parent_name is the only trigger; the parent id, source id and comment are passed as they
        // stand, even when they were never set.
        if(parent_name != null) {
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.SelectionMapping, source_id, database.getCurrentUserName(), comment, fileName, data);
            // Only the four values that identify the pending entry are reset, not fileName or
            // data. A later save therefore writes no second entry until a parent name is set
            // again.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    public SelectionMappingDef copy(EquipmentDef equipmentDef) {
        try {
            // The comment names the source equipment's reference name and full version, joined by
            // a hyphen after "Copied from: ". Building it runs three equipment lookups.
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            String comment = "Copied from: " + getEquipment().getReferenceName() + "-" + versionHandler.getFullVersion();

            // The new mapping keeps this one's file name and data; a DatabaseException gives null.
            return SelectionMappingMapper.createSelectionMapping(database, equipmentDef, getFileName(), getData(), comment);
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    public boolean delete() {
        try {
            // The version is bumped even if the following delete then fails with a
            // DatabaseException, in which case false is returned.
            incrementEquipmentVersions();
            SelectionMappingMapper.delete(database, id);

            return true;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setParentID(long parent_id) {
        this.parent_id = parent_id;
    }

    public void setParentName(String parent_name) {
        this.parent_name = parent_name;
    }

    public void setSourceID(String sourceID) {
        this.source_id = sourceID;
    }

    //============================================================================================================================
    // Utility Methods
    //============================================================================================================================

    public String toString() {
        return "id=" + id + " equipmentID=" + equipmentID + " fileName='" + fileName + '\'' + " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " comment='" + comment + '\'' + " parent_id=" + parent_id + " parent_name='" +
                parent_name + '\'' + " source_id='" + source_id + '\'';
    }


    public boolean equals(Object object) {
        if(!(object instanceof SelectionMappingDef)){
            return false;
        }

        SelectionMappingDef otherObject = (SelectionMappingDef)object;

        // Only id, equipment id and data are compared; the file name and the transient
        // source-control values play no part in equality.
        return otherObject.getID() == id
            && otherObject.getEquipmentID() == equipmentID
            && SALDefinitionUtility.areEqual(otherObject.getData(), data);
    }
}
