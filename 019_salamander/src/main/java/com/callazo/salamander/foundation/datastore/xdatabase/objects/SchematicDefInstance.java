/*
 * Holds one schematic row in memory (type, binary data, identifier, owning equipment id and file
 * name) and persists it through SchematicMapper. Four transient fields (comment, parent id, parent
 * name and source id) describe a pending source-control entry. When a parent name is set, save
 * writes that entry first and then clears those fields, so each entry is written once. update and
 * delete bump the owning equipment's version; update does so only when the data, type or file name
 * differ from what is held.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.Arrays;

public class SchematicDefInstance implements SchematicDef {
    private SALCrossDatabase database;
    private long id;
    private SchematicType type;
    private byte[] data;
    private SchematicIdentifier identifier;
    private long equipmentID;
    private String fileName;

    // Transient Values - used for source control
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;


    public SchematicDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.schematicTable.tableSchema.getName();
    }

    public SchematicType getType() {
        return type;
    }

    public void setType(SchematicType type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public SchematicIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(SchematicIdentifier identifier) {
        this.identifier = identifier;
    }

    public long getEquipmentID() {
        return equipmentID;
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    /**
     * Each call runs a fresh EquipmentMapper lookup by the stored id, so a change made through
     * setEquipmentID shows up at once.
     */
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    public void setEquipment(EquipmentDef equipment) {
        this.equipmentID = equipment.getID();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public void update(byte[] data, SchematicType type, String fileName) {
        // The check must run before the setters because it compares the incoming values with the
        // ones still held; after the setters it would always find them equal.
        if (shouldUpdateEquipmentVersion(data, type, fileName)) {
            incrementEquipmentVersions();
        }

        setData(data);
        setType(type);
        setFileName(fileName);

        save();
    }

    private boolean shouldUpdateEquipmentVersion(byte[] data, SchematicType type, String fileName) {
        // Arrays.equals compares contents, so a new array with the same bytes counts as unchanged,
        // and two nulls also compare equal.
        if (!Arrays.equals(data, getData())) {
            return true;
        }

        if (type != getType()) {
            return true;
        }

        // The incoming fileName must be non-null here, or equals throws. The held file name may be
        // null, and that counts as a change.
        if (!fileName.equals(getFileName())) {
            return true;
        }

        return false;
    }

    public SchematicDef copy(EquipmentDef equipmentDef) {
        String comment = getCopySourceControlComment();

        try {
            // The copy keeps the type, data, file name and identifier but is created under
            // equipmentDef. On a DatabaseException, null is returned instead of a schematic.
            return SchematicMapper.createSchematicDef(database, getType(), getData(), comment, getFileName(), equipmentDef, getIdentifier());
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCopySourceControlComment() {
        // getEquipment is called three times here, so three lookups run. The result is "Copied
        // from: " plus the reference name, a hyphen and the version text from
        // EquipmentVersionHandler.
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());

        return "Copied from: " + getEquipment().getReferenceName() + "-" + versionHandler.getFullVersion();
    }


    /**
     * The source-control entry is written before the schematic. If that write throws, the
     * schematic itself is not saved, and the exception is rethrown unchecked.
     */
    public void save() {
        try {
            saveSourceControl();
            SchematicMapper.save(database, this);
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveSourceControl() throws DatabaseException {
        // A null parent name means no entry is pending, so a save without the source-control
        // setters writes only the schematic.
        if(parent_name != null) {
            // The entry records the current user and the held comment, file name and data, so it
            // snapshots the values about to be saved.
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.Schematic, source_id, database.getCurrentUserName(), comment, fileName, data);

            // Clearing the transient fields makes a second save without new setter calls skip the
            // source-control write.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    public boolean delete() {
        try {
            // The version is bumped before the row is removed. The catch turns only a
            // DatabaseException into a false return.
            incrementEquipmentVersions();
            SchematicMapper.delete(database, id);

            return true;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    //============================================================================================================================
    // Utility Methods
    //============================================================================================================================

    public String toString() {
        return "id=" + id + " type=" + type + " data=" + SALDefinitionUtility.dumpToStringForData(data) + " identifier=" + identifier
                + " equipmentID=" + equipmentID + " fileName='" + fileName + '\'' + " comment='" + comment + '\'' + " parent_id="
                + parent_id + " parent_name='" + parent_name + '\'' + " source_id='" + source_id + '\'';
    }


    public boolean equals(Object object){
        if(!(object instanceof SchematicDef)){
            return false;
        }

        SchematicDef otherObject = (SchematicDef)object;

        // Only persisted fields are compared, so the transient source-control fields never affect
        // equality.
        return otherObject.getID() == id
                && otherObject.getType() == type
                && otherObject.getIdentifier() == identifier
                && otherObject.getEquipmentID() == equipmentID
                && SALDefinitionUtility.areEqual(otherObject.getFileName(), fileName)
                && SALDefinitionUtility.areEqual(otherObject.getData(), data);
    }
}
