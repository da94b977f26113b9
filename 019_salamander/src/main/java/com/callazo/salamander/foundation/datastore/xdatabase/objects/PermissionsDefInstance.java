/*
 * Holds one permissions row for a piece of equipment in memory: a file type, four permit flags,
 * the row ID and the owning equipment's ID. Changes go through update, which compares the new
 * values with the current ones before overwriting them, saves the row through PermissionsMapper
 * and then bumps the owning equipment's version only if something differed. Delete also bumps the
 * equipment version, before removing the row. Copy creates a new row with the same values under
 * another equipment definition.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PermissionsMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PermissionsFileType;

public class PermissionsDefInstance implements PermissionsDef {
    /**
     * Database handle used by every lookup, save and delete; getDBTableName reads the table name
     * from its permissions table schema.
     */
    private SALCrossDatabase database;
    private long id;
    /**
     * Only the ID is kept, so getEquipment does a fresh lookup on each call and can return null
     * when no equipment row matches.
     */
    private long equipmentID;
    private PermissionsFileType fileType;
    private boolean permitUpload;
    private boolean permitDownload;
    private boolean permitViewLogic;
    private boolean permitEdit;

    public PermissionsDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.permissionsTable.tableSchema.getName();
    }

    public PermissionsFileType getFileType() {
        return fileType;
    }

    public void setFileType(PermissionsFileType fileType) {
        this.fileType = fileType;
    }

    /**
     * The change check reads the current fields, so it must run before the setters overwrite them;
     * run afterwards, it would always report no change. If save throws, the new values stay in
     * memory but the version is not bumped.
     */
    public void update(PermissionsFileType fileType, boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit) {
        // see if version needs to be updated
        // The bump happens only after the save below succeeds.
        boolean versionChanged = shouldUpdateEquipmentVersion(fileType, permitUpload, permitDownload, permitViewLogic, permitEdit);

        // set new values
        setFileType(fileType);
        setPermitUpload(permitUpload);
        setPermitDownload(permitDownload);
        setPermitViewLogic(permitViewLogic);
        setPermitEdit(permitEdit);

        // save permissionsDefInstance
        save();

        if (versionChanged) {
            incrementEquipmentVersions();
        }
    }

    /**
     * Builds the new row from this object's in-memory field values, which can differ from the
     * stored row if setters were called without save. A DatabaseException is printed and turned
     * into a null return, so callers must check for null.
     */
    public PermissionsDef copy(EquipmentDef equipmentDef) {
        PermissionsDef newPerms;
        try {
            newPerms = PermissionsMapper.createPermissionsDef(database, equipmentDef, fileType, permitUpload, permitDownload, permitViewLogic, permitEdit);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
        return newPerms;
    }

    public boolean isPermitUpload() {
        return permitUpload;
    }

    public void setPermitUpload(boolean permitUpload) {
        this.permitUpload = permitUpload;
    }

    public boolean isPermitDownload() {
        return permitDownload;
    }

    public void setPermitDownload(boolean permitDownload) {
        this.permitDownload = permitDownload;
    }

    public boolean isPermitViewLogic() {
        return permitViewLogic;
    }

    public void setPermitViewLogic(boolean permitViewLogic) {
        this.permitViewLogic = permitViewLogic;
    }

    public boolean isPermitEdit() {
        return permitEdit;
    }

    public void setPermitEdit(boolean permitEdit) {
        this.permitEdit = permitEdit;
    }

    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    /**
     * Does nothing when the equipment lookup finds no row, so permissions without a matching
     * equipment never fail here.
     */
    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();

        if (equipment != null) {
            equipment.incrementVersion();
        }
    }

    /**
     * Wraps DatabaseException in an unchecked RuntimeException, so update and other callers see a
     * failed save as a thrown exception rather than as a return value.
     */
    public void save() {
        try {
            PermissionsMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            // The version is bumped before the row is removed; if the delete then throws, the
            // version has already moved on and false is returned.
            incrementEquipmentVersions();
            PermissionsMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true as soon as any of the five values differs from the current field; fileType is
     * compared with != on the references. Example: identical file type and flags except permitEdit
     * going from false to true gives true, and the equipment version is bumped.
     */
    private boolean shouldUpdateEquipmentVersion(PermissionsFileType fileType,
                                                 boolean permitUpload,
                                                 boolean permitDownload,
                                                 boolean permitViewLogic,
                                                 boolean permitEdit) {

        if (fileType != this.getFileType()) {
            return true;
        } else if (permitUpload != this.isPermitUpload()) {
            return true;
        } else if (permitDownload != this.isPermitDownload()) {
            return true;
        } else if (permitViewLogic != this.isPermitViewLogic()) {
            return true;
        } else if (permitEdit != this.isPermitEdit()) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String toString() {
        return "id=" + id +
                " fileType=" + fileType +
                " permitUpload='" + permitUpload + '\'' +
                " permitDownload=" + permitDownload +
                " permitViewLogic=" + permitViewLogic +
                " permitEdit=" + permitEdit +
                " equipmentID=" + equipmentID;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PermissionsDef)) {
            return false;
        }

        PermissionsDef otherObject = (PermissionsDef) object;

        // Equipment is matched by looking up both sides' equipment and comparing their IDs, so
        // each call does two database lookups and needs both lookups to find a row.
        return otherObject.getID() == id &&
                otherObject.getFileType() == this.getFileType() &&
                otherObject.getEquipment().getID() == this.getEquipment().getID() &&
                otherObject.isPermitUpload() == permitUpload &&
                otherObject.isPermitDownload() == permitDownload &&
                otherObject.isPermitViewLogic() == permitViewLogic &&
                otherObject.isPermitEdit() == permitEdit;
    }
}
