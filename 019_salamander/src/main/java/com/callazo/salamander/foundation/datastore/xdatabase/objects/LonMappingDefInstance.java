/*
 * Holds one LON mapping file's name and bytes for a single equipment record and persists them
 * through LonMappingMapper. When a history entry is staged, it is written before the row. The
 * history fields (comment, parent id and table, source id) are staged through setters and consumed
 * by saveSourceControl on the next save. Copying records a history comment that names the source
 * equipment and its full version, and delete bumps that equipment's version first.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LonMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class LonMappingDefInstance implements LonMappingDef
{
    private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    private byte[] data;
    private String comment;
    private String fileName;
    private long parent_id;
    private String parent_name;
    private String source_id;

    public LonMappingDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        // Reports the attachment table name, so history and other records refer to these rows
        // under that table.
        return database.attachmentTable.tableSchema.getName();
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef) {
        equipmentID = equipmentDef.getID();
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public EquipmentDef getEquipment() {
        // The equipment is looked up again on every call, never cached.
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void save() {
        try {
            // The history entry is written before the row. If it throws, the row is not saved.
            saveSourceControl();
            LonMappingMapper.save(database, this);
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes history only when parent_name is set, with type LonMapping and the file name as the
     * entry's name. It then resets the staged fields (parent_id to -1) so repeated saves write no
     * duplicate entry. If the create call throws, the fields stay staged.
     */
    public void saveSourceControl() throws DatabaseException {
        if (parent_name != null) {
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name,
                    SourceControlDef.Type.LonMapping, source_id, database.getCurrentUserName(), comment, fileName, data);
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public LonMappingDef copy(EquipmentDef equipmentDef) {
        try {
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            String comment = "Copied from: " + getEquipment().getReferenceName() + "-" + versionHandler.getFullVersion();
            return LonMappingMapper.createLonMapping(database, equipmentDef, getFileName(), getData(), comment);
        }
        catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void incrementEquipmentVersions() {
        // Bumps the single owning equipment directly, with no option or ICE lookup.
        getEquipment().incrementVersion();
    }

    @Override
    public boolean delete() {
        // The version bump comes before the delete and stays in effect if the delete throws, in
        // which case false is returned.
        try {
            incrementEquipmentVersions();
            LonMappingMapper.delete(database, id);
            return true;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public void setParentID(long parent_id) {
        this.parent_id = parent_id;
    }

    @Override
    public void setParentName(String parent_name) {
        this.parent_name = parent_name;
    }

    @Override
    public void setSourceID(String sourceID) {
        this.source_id = sourceID;
    }

    @Override
    public String toString() {
        return "id=" + id +
                " equipmentID=" + equipmentID +
                " fileName='" + fileName + '\'' +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LonMappingDef)) return false;
        LonMappingDef otherObject = (LonMappingDef) object;
        // Only the id, the equipment id and the data bytes are compared. The file name and staged
        // history fields do not affect equality.
        return (otherObject.getID() == id)
                && (otherObject.getEquipmentID() == equipmentID)
                && (SALDefinitionUtility.areEqual(otherObject.getData(), data));
    }

}
