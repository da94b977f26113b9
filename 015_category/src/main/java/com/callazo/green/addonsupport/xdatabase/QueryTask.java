package com.callazo.green.addonsupport.xdatabase;

/**
 * Work that reads the database and gives a result.
 */
public interface QueryTask<T> {
    T execute(DatabaseReadAccess access) throws DatabaseException;
}
