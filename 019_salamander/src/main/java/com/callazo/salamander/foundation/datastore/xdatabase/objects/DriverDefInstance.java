/*
 * Holds one driver record, a named byte payload, and persists it through DriverMapper. When a
 * comment is pending, each save first writes a source-control entry through SourceControlMapper
 * and then clears the pending fields, so update with a comment produces one history entry.
 * Deleting a driver removes its driver usages before its own row.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

public class DriverDefInstance implements DriverDef {

    private SALCrossDatabase database;

    private long id;
    private String name;
    /**
     * Payload stored with the driver and copied into each source-control entry.
     */
    private byte [] data;
    /**
     * Pending source-control comment. A non-null value makes the next save record a history entry,
     * after which the comment is cleared.
     */
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;



    public DriverDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        return database.driverTable.tableSchema.getName();
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }


    /**
     * Drivers have no owning equipment, so this always returns null.
     */
    public EquipmentDef getEquipment() {
        return null;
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
    public void update(String fileName, String comment) {
        setName(fileName);
        // Prepares the pending source-control fields: this table and ID become the parent, and the
        // new file name becomes the source ID. save consumes them.
        parent_name = getDBTableName();
        parent_id = this.id;
        source_id = name;
        this.comment = comment;
        save();
    }

    @Override
    public void save() {
        try {
            // Source control is written before the driver row, so the entry records the name and
            // data that are about to be saved.
            saveSourceControl();
            DriverMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveSourceControl() throws DatabaseException{
        if (comment != null){
            SourceControlMapper.createSourceControlDef(database, this.id, getDBTableName(), SourceControlDef.Type.Driver, source_id, database.getCurrentUserName(), comment, name, data);
            // Clearing the fields after creation stops a later save without a new comment from
            // writing a duplicate entry. parent_id resets to -1.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public boolean delete() {
        try {
            // Each usage deletes itself, which also bumps its equipment's version, before the
            // driver row is removed. A failure part-way prints the trace and returns false.
            List<DriverUsageDef> driverUsageDefs = DriverUsageMapper.findByDriverID(database, getID());
            for (DriverUsageDef driverUsageDef: driverUsageDefs){
                driverUsageDef.delete();
            }
            DriverMapper.delete(database, this.id);
            return true;
        }
        catch(DatabaseException e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        return  "id=" + id +
                " name='" + name + '\'' +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';

    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DriverDef)) return false;
        DriverDef otherObject = (DriverDef) object;
        // Only id, name and data are compared; the comment and source-control fields are ignored.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getName(),name)
                && SALDefinitionUtility.areEqual(otherObject.getData(),data);
    }
}
