/*
 * Carries both versions so a caller can tell a database built for an older or newer schema from
 * one never created: Database.connect() reports -1 as the found version when the name has no
 * version row.
 */
package com.callazo.green.addonsupport.xdatabase;

/**
 * The database was created for another schema version than the code expects.
 */
public class DatabaseVersionMismatchException extends Exception {
    private final int foundVersion;
    private final int expectedVersion;

    public DatabaseVersionMismatchException(String databaseName, int foundVersion, int expectedVersion) {
        super("Database " + databaseName + " has schema version " + foundVersion + ", expected " + expectedVersion);
        this.foundVersion = foundVersion;
        this.expectedVersion = expectedVersion;
    }

    public int getFoundVersion() {
        return foundVersion;
    }

    public int getExpectedVersion() {
        return expectedVersion;
    }
}
