/*
 * Holds one equipment touch file, its bytes and file name tied to an equipment id, and persists it
 * through EquipmentTouchMapper. Before each save, pending source-control details set through
 * setComment, setParentID, setParentName and setSourceID are written as a SourceControlDef
 * snapshot and then cleared, so each set of details is recorded once. Updates that change the
 * bytes or file name, and every delete, bump the owning equipment's version through a fresh
 * EquipmentMapper lookup. copy creates a new row for another equipment, with a comment naming the
 * source equipment and its version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentTouchMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;

import java.util.Arrays;

@SuppressWarnings("unused")
public class EquipmentTouchDefInstance implements EquipmentTouchDef {
    private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    private String fileName;
    /**
     * setData and getData hand the same array in and out, so a caller that changes it afterwards
     * also changes what update compares against and what save writes.
     */
    private byte[] data;
    private EquipmentTouchIdentifier identifier;
    private String comment;
    /**
     * Pending source-control values; a non-null parent_name is what makes saveSourceControl write
     * a snapshot, and all four are reset after it.
     */
    private long parent_id;
    private String parent_name;
    private String source_id;

    public EquipmentTouchDefInstance(SALCrossDatabase database) {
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
        return database.equipmentTouchTable.tableSchema.getName();
    }

    /**
     * The comparison must run before setData and setFileName. Otherwise the new values would
     * always match and the equipment version would never be bumped. The version bump is written
     * only after this row is saved.
     */
    @Override
    public void update(byte[] data, String fileName) {
        boolean bumpVersion = shouldUpdateEquipmentVersion(data, fileName);

        setData(data);
        setFileName(fileName);
        // If save throws, the exception leaves update before the version bump, so the equipment
        // version stays unchanged.
        save();
        if (bumpVersion)
            incrementEquipmentVersions();
    }

    /**
     * Returns true when either the bytes or the file name differ; Arrays.equals treats two null
     * arrays as equal, but fileName must be non-null or equals throws. Example: same bytes, stored
     * "a.xml", new "b.xml" gives true.
     */
    private boolean shouldUpdateEquipmentVersion(byte[] data, String fileName) {
        //check the data
        if (!Arrays.equals(data, getData()))
            return true;

        //check the filename
        if (!fileName.equals(getFileName()))
            return true;

        return false;
    }

    /**
     * Copy a touch file to a new instance of equipment.
     */
    @Override
    public EquipmentTouchDef copy(EquipmentDef newEquipment) {

        try {
            // The source equipment is reloaded by equipmentID so the comment carries its current
            // reference name and version.
            EquipmentDef originalEquipment = getEquipment();
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(originalEquipment.getMajorVersion(), originalEquipment.getMinorVersion());
            // For equipment with reference name "Pump" this gives "Copied from: Pump-" followed by
            // the handler's full version string.
            String thisComment = "Copied from: " + originalEquipment.getReferenceName() + '-' + versionHandler.getFullVersion();
            // The new row keeps this row's identifier, file name and bytes, passing this object's
            // data array to the mapper.
            return EquipmentTouchMapper.createEquipmentTouchDef(database, getData(), thisComment, getFileName(), newEquipment, getIdentifier());
        } catch (DatabaseException e) {
            // On a database failure the error is printed and null is returned, so callers must
            // check the result.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void save() {
        try {
            // The snapshot is written before the row; if the row save then fails, the snapshot
            // remains and the pending fields are already cleared.
            saveSourceControl();
            EquipmentTouchMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveSourceControl() throws DatabaseException {
        if (parent_name != null) {
            // The snapshot records the current database user together with the bytes and file name
            // about to be saved.
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.EquipmentTouch,
                    source_id, database.getCurrentUserName(), comment, fileName, data);
            // Clearing means a later save without new parent details writes no second snapshot;
            // parent_id goes back to -1.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public boolean delete() {
        try {
            // The version is bumped before the row is removed; if the delete throws, the bump has
            // already happened and false is returned.
            incrementEquipmentVersions();
            EquipmentTouchMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public EquipmentTouchIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(EquipmentTouchIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public EquipmentDef getEquipment() {
        // A fresh lookup on each call, so incrementEquipmentVersions acts on the currently stored
        // equipment.
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    @Override
    public void setEquipment(EquipmentDef equipment) {
        // Only the id is kept; the equipment object itself is not held.
        this.equipmentID = equipment.getID();
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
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
                " identifier=" + identifier +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof EquipmentTouchDef))
            return false;
        EquipmentTouchDef otherObject = (EquipmentTouchDef) object;
        // The comment, parent and source fields are not part of equality, so pending
        // source-control details do not affect it.
        return otherObject.getID() == id &&
                otherObject.getEquipmentID() == equipmentID &&
                SALDefinitionUtility.areEqual(otherObject.getFileName(), fileName) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data) &&
                otherObject.getIdentifier() == identifier;
    }
}
