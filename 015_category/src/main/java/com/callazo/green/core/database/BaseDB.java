package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;

import java.io.File;

/**
 * One of the core's databases, as far as the about box tells of it: its name and what product,
 * driver and place it is kept in. The core's databases are files in the data directory, read and
 * written by the core itself, so the core is their product and their driver.
 */
public class BaseDB {
    /** What a database is and where it is. */
    public static class DatabaseInfo {
        public String databaseProductName;
        public String databaseProductVersion;
        public String driverName;
        public String driverVersion;
        public String url;
    }

    private final String name;
    private final String fileName;
    private final String product;

    /**
     * @param fileName the database's file in the data directory
     * @param product  the name of the store that keeps it
     */
    public BaseDB(String name, String fileName, String product) {
        this.name = name;
        this.fileName = fileName;
        this.product = product;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws DatabaseException when the core database is not started
     */
    public DatabaseInfo getInfo() throws DatabaseException {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new DatabaseException("The " + name + " database is not available");
        DatabaseInfo info = new DatabaseInfo();
        info.databaseProductName = product;
        info.databaseProductVersion = CJProduct.getBuildVersion();
        info.driverName = "core file store";
        info.driverVersion = CJProduct.getBuildVersion();
        info.url = new File(dataDir, fileName).toURI().toString();
        return info;
    }
}
