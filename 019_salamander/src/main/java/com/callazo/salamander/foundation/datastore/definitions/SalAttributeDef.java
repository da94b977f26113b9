package com.callazo.salamander.foundation.datastore.definitions;

/**
 * Definition of a library record; the members are those its database implementation
 * (SalAttributeDefInstance) provides.
 */
public interface SalAttributeDef extends Identifiable {

    long getID();

    void setID(long id);

    String getDBTableName();

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

    boolean isExport();

    void setExport(boolean export);

    void update(String name, String value, boolean export);

    void save();

    boolean delete();
}
