/*
 * Holds one resource row in memory: an ID, an optional string and an optional byte array. Reads
 * and writes go through ResourceMapper using the shared database handle, with save failures turned
 * into RuntimeException and delete failures into a false result.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class ResourceDefInstance implements ResourceDef {
    private SALCrossDatabase database;
    private long id;
    private String string;
    /**
     * Raw bytes kept alongside the string; getData and setData pass the same array reference in
     * and out.
     */
    private byte[] data;

    public ResourceDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.resourceTable.tableSchema.getName();
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the same name as getDBTableName, read from the resource table schema.
     */
    public String getTableName() {
        return database.resourceTable.tableSchema.getName();
    }

    public void save() {
        try {
            // Any DatabaseException is rethrown unchecked, so a failed save reaches the caller.
            ResourceMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            ResourceMapper.delete(database, getID());
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        // A null string prints as null without quotes, so it can be told apart from a string whose
        // text is null. Example: id=3 with string abc gives id=3 string='abc'.
        String stringValue;
        if (string == null) {
            stringValue = "null";
        } else {
            stringValue = '\'' + string + '\'';
        }

        return "id=" + id +
                " string=" + stringValue +
                " data=" + SALDefinitionUtility.dumpToStringForData(data);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ResourceDef)) {
            return false;
        }

        ResourceDef otherObject = (ResourceDef) object;

        // The string and data comparisons go through areEqual rather than ==, which lets either
        // side be null.
        return (otherObject.getID() == id) &&
                SALDefinitionUtility.areEqual(otherObject.getString(), string) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data);
    }
}
