package com.callazo.salamander.foundation.connection;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.SalFileUtility;
import com.callazo.salamander.foundation.datastore.DatabaseUtility;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;
import java.util.List;

public class ConnectionFactory
{
    /**
     * Creates and initializes a SalConnection of the given type.
     * @param sal
     * @param connectionType
     * @param salPreferences
     * @return the initialized connection
     * @throws SalConnectionException
     */
    public static SalConnection createConnection(Sal sal,
                                                                 SalConnection.Type connectionType,
                                                                 SalPreferences salPreferences) throws SalConnectionException
    {
        SalConnection connection;

        // A null connectionType throws NullPointerException here, before the default branch can be
        // reached.
        switch(connectionType)
        {
            case DATABASE:
                connection = createDBConnection(sal, salPreferences);
                break;
            case FILE:
                // Only the most recent version of each sal is included
                connection = createFileConnectionFromPreferences(sal, salPreferences, true);
                if (connection == null)
                    throw new SalConnectionException("No matching sal file found.", sal, connectionType, salPreferences);
                break;
            default:
                throw new SalConnectionException("Unknown connection type given.  Developer error", sal, connectionType, salPreferences);
        }

        // The FILE branch returns null when no sal in the directory matches. That case is reported
        // above, so a connection exists here.
        connection.initializeConnection(salPreferences);

        return connection;
    }

    /**
     * Creates a file connection sourced directly from the file given.
     * @param file
     * @param salPreferences
     * @return the initialized connection
     * @throws com.callazo.salamander.foundation.connection.SalConnectionException
     */
    public static FileConnection createDirectFileConnection(File file,
                                                            SalPreferences salPreferences) throws SalConnectionException
    {
        // Opens the given file directly, skipping the sals directory scan and the latest-version
        // filtering.
        FileConnection connection = new FileConnection(file);

        connection.initializeConnection(salPreferences);

        return connection;
    }

    private static FileConnection createFileConnectionFromPreferences( Sal sal, SalPreferences salPreferences, boolean onlyIncludeLatestVersions) throws SalConnectionException
    {
        // Opens a connection for every supported sal in the sals directory. All except the
        // requested one are closed below.
        List<SalConnection> connections = SalFileUtility.getSupportedSalConnections(
                EquipmentBuilderDirectory.getSalsDirectory(), salPreferences, onlyIncludeLatestVersions);

        FileConnection requestedConnection = null;

        try
        {
            if (connections != null)
            {
                for (SalConnection salConnection : connections)
                {
                    try
                    {
                        // Matches on the sal ID. If several connections share the ID, the last one in
                        // list order is returned.
                        if (sal.getId().equals(salConnection.getConnectionInfo().getSalID()))
                            requestedConnection = (FileConnection) salConnection;
                        else    // If they aren't the one we want then close them.
                            salConnection.close();
                    }
                    catch (Exception e)
                    {
                        // ignore and continue with the remaining connections.
                    }
                }
            }
        }
        catch (Exception e)
        {
            // ignore.
        }

        // Null when the scan returns no list, when nothing matches, or when the matching
        // connection's info cannot be read.
        return requestedConnection;
    }

    private static DBConnection createDBConnection(Sal sal,
                                                   SalPreferences salPreferences) throws SalConnectionException
    {
        try
        {
            SALCrossDatabase salCrossDatabase = DatabaseUtility.createSalDatabaseConnection(sal);

            // The connection is returned uninitialized; createConnection calls
            // initializeConnection afterwards.
            return new DBConnection(salCrossDatabase);
        }
        catch (DatabaseException e)
        {
            // The database exception is reduced to its message. The type is always reported as
            // DATABASE.
            throw new SalConnectionException( "Unable to connect to database.  " +  e.getMessage(),
                    sal, SalConnection.Type.DATABASE, salPreferences);
        }
        catch (DatabaseVersionMismatchException e)
        {
            throw new SalConnectionException( "Database version mismatch.  " +  e.getMessage(),
                    sal, SalConnection.Type.DATABASE, salPreferences);
        }
    }

    /**
     * Create a SalConnection based on an already instantiated database.
     * @param salCrossDatabase
     * @param salPreferences
     * @return the initialized connection
     * @throws SalConnectionException
     */
    public static DBConnection createDirectDatabaseConnection( SALCrossDatabase salCrossDatabase,
                                                               SalPreferences salPreferences) throws SalConnectionException
    {
        // The caller supplies an already created database. It is initialized before return, the
        // same as in createConnection.
        DBConnection connection = new DBConnection(salCrossDatabase);
        connection.initializeConnection(salPreferences);

        return connection;
    }
}
