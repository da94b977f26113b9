package com.callazo.salamander.foundation.datastore.definitions;

/**
 * Definition of a library record; the members are those its database implementation
 * (ResourceDefInstance) provides.
 */
public interface ResourceDef extends Identifiable {

    long getID();

    void setID(long id);

    String getDBTableName();

    String getString();

    void setString(String string);

    byte[] getData();

    void setData(byte[] data);

    String getTableName();

    void save();

    boolean delete();
}
