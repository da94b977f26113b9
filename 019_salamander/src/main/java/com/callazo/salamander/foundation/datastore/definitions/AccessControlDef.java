package com.callazo.salamander.foundation.datastore.definitions;

/**
 * Definition of a library record; the members are those its database implementation
 * (AccessControlDefInstance) provides.
 */
public interface AccessControlDef extends Identifiable {
    /** What a user of the authoring database may do. */
    enum AccessLevel {
        READ_ONLY,
        EDIT,
        ADMIN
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
