package com.callazo.salamander.foundation.datastore.definitions;

/**
 * Definition of a library record; the members are those its database implementation
 * (AccessControlDefInstance) provides.
 */
public interface AccessControlDef extends Identifiable {
    /**
     * What a user of the authoring database may do; stored by name in the access_level column
     * (a new database seeds its creator with "full").
     */
    enum AccessLevel {
        read_only,
        full
    }


    long getID();

    void setID(long id);

    String getDBTableName();

    String getUserName();

    void setUserName(String userName);

    String getPassword();

    void setPassword(String password);

    void setAccessLevel(AccessLevel accessLevel);

    AccessLevel getAccessLevel();

    void save();

    boolean delete();
}
