/*
 * Holds one attribute row (id, name, value and export flag) in memory and writes it through
 * SALAttributeMapper, using the SALCrossDatabase given at construction. Setters change only the
 * fields; nothing reaches the database until update or save runs. save and delete handle a
 * DatabaseException differently: save rethrows it unchecked, while delete prints it and returns
 * false.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class SalAttributeDefInstance implements SalAttributeDef {
    private SALCrossDatabase database;
    private long id;
    private String name;
    private String value;
    private boolean export;

    /**
     * The database handle is kept for the object's whole life and supplies both the table name and
     * every mapper call.
     */
    public SalAttributeDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.salAttributeTable.tableSchema.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isExport() {
        return export;
    }

    public void setExport(boolean export) {
        this.export = export;
    }

    /**
     * All three fields are set before save, so if save throws, this object already holds the new
     * values even though the row was not written.
     */
    public void update(String name, String value, boolean export) {
        setName(name);
        setValue(value);
        setExport(export);

        save();
    }

    /**
     * A DatabaseException is rethrown unchecked, so the caller learns that the write did not
     * happen.
     */
    public void save() {
        try {
            SALAttributeMapper.save(database, this);
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removal is by id only, and a failed delete is reported through the false return rather than
     * an exception.
     */
    public boolean delete() {
        try {
            SALAttributeMapper.delete(database, getID());
            return true;
        }
        catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    //============================================================================================================================
    // Utility Methods
    //============================================================================================================================

    public String toString() {
        return "id=" + id + " name='" + name + '\'' + " value='" + value + '\'' + " export=" +
                export;
    }

    public boolean equals(Object object){
        if(!(object instanceof SalAttributeDef)){
            return false;
        }

        SalAttributeDef otherObject = (SalAttributeDef) object;

        // Two attributes are equal when id, export flag, name and value all match, and any
        // SalAttributeDef implementation can compare equal to this one.
        return otherObject.getID() == id
                && otherObject.isExport() == export
                && SALDefinitionUtility.areEqual(otherObject.getName(), name)
                && SALDefinitionUtility.areEqual(otherObject.getValue(), value);
    }
}
