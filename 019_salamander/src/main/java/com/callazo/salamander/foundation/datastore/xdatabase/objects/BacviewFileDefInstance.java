/*
 * Represents one stored BACview file for a piece of equipment, keeping its bytes, file name and
 * identifier in memory and writing them through BACViewFileMapper. Edits made through update and
 * deletion both bump the owning equipment's version, and update does so only when the bytes or the
 * name really differ. Source-control details set through the setters stay pending until the next
 * save, which turns them into a source-control record and then clears them. The equipment is never
 * held as an object: it is looked up by equipmentID on each use.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;

import java.util.Arrays;

public class BacviewFileDefInstance implements BacviewFileDef {
    private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    private String fileName;
    private byte[] data;
    private BacviewFileIdentifier identifier;
    /**
     * comment, parent_id, parent_name and source_id hold one pending source-control record, and
     * saveSourceControl treats a non-null parent_name as the sign that one is pending.
     */
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;

    public BacviewFileDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return this.database.bacViewFileTable.tableSchema.getName();
    }

    /**
     * The change check must run before setData and setFileName, because it compares the new values
     * with the current ones. Run afterwards, it would always see equal values and never bump the
     * version.
     */
    public void update(byte[] data, String fileName){
        if(shouldUpdateEquipmentVersion(data, fileName)){
            incrementEquipmentVersions();
        }
        setData(data);
        setFileName(fileName);
        save();
    }

    /**
     * Arrays.equals counts two null arrays as equal. fileName must not be null, since equals is
     * called on it. For example, identical bytes with the names "a.txt" and "b.txt" return true at
     * the name check.
     */
    private boolean shouldUpdateEquipmentVersion(byte[] data, String fileName){
        //check the data first, and report a change if not equal
        if(!Arrays.equals(data, getData())){
            return true;
        }
        //check the file name second, and report a change if not equal
        if(!fileName.equals(getFileName())){
            return true;
        }
        return false;
    }

    /**
     * The new file belongs to newEquipment and keeps this file's data, name and identifier. Its
     * comment records the source equipment's reference name and the full version built from that
     * equipment's major and minor numbers. It returns null after printing the stack trace if
     * creation fails.
     */
    public BacviewFileDef copy(EquipmentDef newEquipment) {
        try {
            EquipmentDef originalEquipment = getEquipment();
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(originalEquipment.getMajorVersion(), originalEquipment.getMinorVersion());
            String thisComment = "Copied from: " + originalEquipment.getReferenceName() + "-" + versionHandler.getFullVersion();
            return BACViewFileMapper.createBacviewFileDef(this.database, getData(), thisComment, getFileName(), newEquipment, getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The source-control record is written before the file row. Any DatabaseException from either
     * step reaches callers as an unchecked RuntimeException.
     */
    public void save() {
        try {
            saveSourceControl();
            BACViewFileMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing unless parent_name is set. The record captures the current user and the current
     * comment, file name and data. The fields are then reset, with parent_id set to -1, so a
     * second save without new setter calls creates no further record.
     */
    public void saveSourceControl() throws DatabaseException {
        if(parent_name != null){
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.BacviewFile, source_id, database.getCurrentUserName(), comment, fileName, data);
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    /**
     * The version is bumped before the row is removed. If the delete then fails, the bump has
     * already been applied and false is returned.
     */
    public boolean delete() {
        try {
            incrementEquipmentVersions();
            BACViewFileMapper.delete(this.database, this.id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public BacviewFileIdentifier getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(BacviewFileIdentifier identifier) {
        this.identifier = identifier;
    }


    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(this.database, this.equipmentID);
    }

    public long getEquipmentID() {
        return this.equipmentID;
    }

    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    /**
     * Only the equipment's ID is kept, and getEquipment fetches it again from the database.
     */
    public void setEquipment(EquipmentDef equipment) {
        this.equipmentID = equipment.getID();
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void setComment(String comment){ this.comment = comment; }

    @Override
    public void setParentID(long parent_id){ this.parent_id = parent_id; }

    @Override
    public void setParentName(String parent_name){ this.parent_name = parent_name; }

    @Override
    public void setSourceID(String sourceID){ this.source_id = sourceID; }

    public String toString() {
        return "id=" + this.id + " equipmentID=" + this.equipmentID + " fileName='" + this.fileName + '\'' + " data=" + SALDefinitionUtility.dumpToStringForData(this.data) + " identifier=" + this.identifier + " comment='" + this.comment + '\'' + " parent_id=" + this.parent_id + " parent_name='" + this.parent_name + '\'' + " source_id='" + this.source_id + '\'';
    }

    /**
     * Compares ID, equipment ID, file name and data content. The identifier is compared by
     * reference (==), not with equals.
     */
    public boolean equals(Object object) {
        if (!(object instanceof BacviewFileDef)) {
            return false;
        } else {
            BacviewFileDef otherObject = (BacviewFileDef) object;
            return otherObject.getID() != this.id ? false : (otherObject.getEquipmentID() != this.equipmentID ? false : (!SALDefinitionUtility.areEqual(otherObject.getFileName(), this.fileName) ? false : (!SALDefinitionUtility.areEqual(otherObject.getData(), this.data) ? false : otherObject.getIdentifier() == this.identifier)));
        }
    }
}
