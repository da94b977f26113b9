/*
 * Holds one I18N last-file row in memory: a byte payload tied to a supported locale by ID.
 * getSupportedLocaleDef resolves that ID through SupportedLocaleMapper against the shared
 * database. save and delete go through I18NLastFileMapper. save rethrows database errors
 * unchecked, while delete reports them by returning false.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.i18n.LastFileDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NLastFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

/**
 * Implements the LastFileDef interface. Reflects a single row from the
 * I18N Last File table in the cross-database.
 */
public class LastFileDefInstance implements LastFileDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * The array given to setData is stored as is and returned as is by getData, so a caller's
     * later changes to it show up here.
     */
    private byte[] data;
    private long supportedLocaleID;

    public LastFileDefInstance(SALCrossDatabase database){
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id){
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getSupportedLocaleID() {
        return supportedLocaleID;
    }

    public void setSupportedLocaleID(long supportedLocaleID) {
        this.supportedLocaleID = supportedLocaleID;
    }

    public void setSupportedLocaleDef(SupportedLocaleDef supportedLocaleDef){
        this.supportedLocaleID = supportedLocaleDef.getID();
    }

    public SupportedLocaleDef getSupportedLocaleDef(){
        return SupportedLocaleMapper.findByID(database, this.supportedLocaleID);
    }

    public void save(){
        try {
            I18NLastFileMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean delete() {
        try {
            I18NLastFileMapper.delete(database, this.id);
            return true;
        } catch (DatabaseException e) {
            // The trace is printed and false returned; the in-memory object keeps its fields.
            e.printStackTrace();
        }
        return false;
    }

    public String toString(){
        return      "id="                + id +
					" data="             + SALDefinitionUtility.dumpToStringForData(data) +
					" supportedLocaleID="         + supportedLocaleID;
    }

    public boolean equals(Object object){
        if(!(object instanceof LastFileDef)){
            return false;
        }
        LastFileDef otherObject = (LastFileDef) object;
        // Compares both IDs directly and hands the payload comparison to areEqual.
        return  otherObject.getID() == this.id &&
                otherObject.getSupportedLocaleID() == this.supportedLocaleID &&
                SALDefinitionUtility.areEqual(otherObject.getData(), this.data);
    }
}
