package com.callazo.salamander.foundation.datastore;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

/**
 * Opens the authoring database of a library. The server comes from salamander.properties
 * ("dbconnection.&lt;database name&gt;.dbAddress", ResourceLord); the login from the system
 * properties "salamander.db.user" and "salamander.db.password" (default user "salamander" and
 * the password DataStoreConstants.PASSWORD).
 */
public class DatabaseUtility {

    private DatabaseUtility() {
    }

    public static SALCrossDatabase createSalDatabaseConnection(Sal sal) throws DatabaseException, DatabaseVersionMismatchException {
        String address = ResourceLord.getDBAddress(sal);
        if (address == null || address.trim().length() == 0)
            throw new DatabaseException("No database address is set for " + sal.getDatabaseName());
        SALCrossDatabase database = new SALCrossDatabase();
        database.initialize(sal);
        database.openDatabase(new DatabaseConnectionInfo(address.trim(), ResourceLord.getDBPort(), sal.getDatabaseName(),
                System.getProperty("salamander.db.user", "salamander"),
                System.getProperty("salamander.db.password", DataStoreConstants.PASSWORD)));
        return database;
    }
}
