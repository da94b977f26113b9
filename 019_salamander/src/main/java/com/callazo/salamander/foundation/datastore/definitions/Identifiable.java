package com.callazo.salamander.foundation.datastore.definitions;

/**
 * A definition stored as one row of a table of the library database, known by its id.
 */
public interface Identifiable {

    long getID();

    String getDBTableName();
}
