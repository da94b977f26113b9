/*
 * Represents one parse file, a named byte array with an identifier attached to an equipment row,
 * and persists it through ParseFileMapper. Besides the row fields it stages a source-control
 * record (comment, parent id and name, source id), which save() turns into an entry through
 * saveSourceControl and then clears. update() fills that staging for a rename, and copy() creates
 * a new file under another equipment with a comment naming the source equipment and its version. A
 * rename to a different name and every delete bump the owning equipment's version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ParseFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;

public class ParseFileDefInstance implements ParseFileDef {
    private SALCrossDatabase database;

    private long id;
    private long equipmentID;
    private String name;
    private ParseFileIdentifier identifier;
    /**
     * Raw file content, stored in the row and also recorded in each source-control entry.
     */
    private byte[] data;
    /**
     * Staged source-control message; while it is null, save() writes no source-control entry.
     */
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;

    public ParseFileDefInstance(SALCrossDatabase database) {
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
        return database.parseFileTable.tableSchema.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name){
        this.name = name;
    }

    @Override
    public ParseFileIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(ParseFileIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public EquipmentDef getEquipment(){
        // Looked up by equipmentID on each call.
        return EquipmentMapper.findByID(database,equipmentID);
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef) {
        // Keeps only the id of the given equipment.
        equipmentID = equipmentDef.getID();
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
    public ParseFileDef copy(EquipmentDef equipmentDef) {
        try {
            // The version and the reference name both come from this file's current equipment. A
            // DatabaseException makes copy return null.
            String comment = getCopySourceControlComment(equipmentDef);
            return ParseFileMapper.createParseFileDef(
                    database,
                    equipmentDef,
                    this.getName(),
                    this.getData(),
                    comment,
                    this.getIdentifier());
        } catch (DatabaseException e) {
            // TODO - Need to do something with this
            e.printStackTrace();
            return null;
        }
    }

    public String getCopySourceControlComment(EquipmentDef equipmentDef) {
        // Builds the text from the equipment this file currently belongs to: its reference name, a
        // hyphen, then the full version that EquipmentVersionHandler forms from its major and
        // minor numbers.
        EquipmentDef sourceEquipment = this.getEquipment();
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(sourceEquipment.getMajorVersion(),sourceEquipment.getMinorVersion()) ;
        return "Copied from: " + sourceEquipment.getReferenceName() + "-" + versionHandler.getFullVersion();
    }

    @Override
    public void update(String fileName) {
        // The old name is kept so the comment can report both names.
        String oldFileName = this.name;
        // Checked before setName, otherwise the names would always match and versions would never
        // be bumped.
        if(shouldUpdateEquipmentVersion(fileName)) this.incrementEquipmentVersions();
        this.setName(fileName);
        // Stages a rename entry whose parent is this file's row in the parse-file table and whose
        // source id is the new name. Example: renaming a to b stages source_id b and the comment
        // "Renamed file from 'a' to 'b'"; an entry is staged even when the name is unchanged.
        this.parent_name = database.parseFileTable.tableSchema.getName();
        this.parent_id = this.id;
        this.source_id = this.name;
        this.comment = "Renamed file from '"+ oldFileName +"' to '"+ fileName +"'";
        this.save();
    }

    private boolean shouldUpdateEquipmentVersion(String fileName){
        // fileName must be non-null, since equals is called on it.
        if(!fileName.equals(this.getName()) ){return true;}
        return false;
    }

    @Override
    public void save() {
        try {
            // The row is written before the source-control entry. If ParseFileMapper.save
            // throws, saveSourceControl is skipped and the staged fields are kept for the next
            // save().
            ParseFileMapper.save(database, this);
            this.saveSourceControl();
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws DatabaseException up to save(), which wraps it.
     */
    public void saveSourceControl() throws DatabaseException{
        if(comment != null){
            // The entry records the current user name together with this file's name and data at
            // the time of the save.
            SourceControlMapper.createSourceControlDef(
                    database,
                    this.parent_id,
                    this.parent_name,
                    SourceControlDef.Type.ParseFile,
                    this.source_id,
                    this.database.getCurrentUserName(),
                    this.comment,
                    this.name,
                    this.data);

            // Clearing only after success means a later save() without a new update() writes no
            // duplicate entry; parent_id resets to -1.
            this.comment = null;
            this.parent_id = -1;
            this.parent_name = null;
            this.source_id = null;

        }
    }

    @Override
    public boolean delete() {
        try {
            // Versions are bumped before the row is deleted; a DatabaseException from the delete
            // yields false.
            this.incrementEquipmentVersions();
            ParseFileMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            // TODO - Need to do something with this
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();
        // Skipped silently when no equipment is found for equipmentID.
        if (equipment != null) equipment.incrementVersion();
    }

    @Override
    public String toString() {
        return "id=" + id +
                " name='" + name + '\'' +
                " identifier=" + identifier +
                " equipmentID=" + equipmentID +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ParseFileDef)) { return false; }
        ParseFileDef otherObject = (ParseFileDef)object;
        // Compares id, equipmentID and identifier with ==, and name and data through areEqual; the
        // staged source-control fields are ignored.
        return otherObject.getID() == this.id
                && otherObject.getIdentifier() == this.identifier
                && otherObject.getEquipmentID() == this.equipmentID
                && SALDefinitionUtility.areEqual(otherObject.getName(),this.name)
                && SALDefinitionUtility.areEqual(otherObject.getData(),this.data);

    }


}
