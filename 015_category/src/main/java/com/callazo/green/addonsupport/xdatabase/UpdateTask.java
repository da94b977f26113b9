package com.callazo.green.addonsupport.xdatabase;

/**
 * Work that changes the database; it runs in one transaction.
 */
public interface UpdateTask {
    void execute(DatabaseWriteAccess access) throws DatabaseException;
}
