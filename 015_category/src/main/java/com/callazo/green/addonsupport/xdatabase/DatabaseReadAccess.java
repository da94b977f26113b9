package com.callazo.green.addonsupport.xdatabase;

/**
 * Reading access to a database, given to a QueryTask.
 */
public interface DatabaseReadAccess {
    Result execute(Query query) throws DatabaseException;
}
