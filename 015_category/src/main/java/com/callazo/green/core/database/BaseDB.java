package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
     * The database ids of the node store's orphans (see CoreDatabaseServer.getOrphanPaths); an
     * orphan gets an id the first time.
     * @throws DatabaseException when the core database is not started
     */
    public List<Long> getOrphanedChildrenDbids() throws DatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new DatabaseException("The " + name + " database is not available");
        List<Long> dbids = new ArrayList<Long>();
        for (String path : CoreDatabaseServer.getOrphanPaths())
            dbids.add(CoreDatabaseServer.getDbid(path));
        return dbids;
    }

    /**
     * Deletes the node (with all below it) from the node store, not through a session.
     * @throws DatabaseException when there is no such node
     */
    public void deleteNode(com.callazo.green.core.data.CoreNode node) throws DatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable() || !CoreDatabaseServer.removeNode(node.getPath()))
            throw new DatabaseException("No node " + node.getPath() + " to delete");
    }

    /**
     * Undoes the changes not yet saved. The node store saves every change at once, so there are
     * none.
     */
    public void rollback() {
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
