/*
 * Wraps a file connection pool and its SAL preferences, and runs open, close, pool access and
 * pic_type lookups under the instance lock so calls from several threads run one at a time.
 */
package com.callazo.salamander.common.sal;

import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.connection.SalPreferences;

import java.util.List;

/**
 * The Sal connection object, backed by a file connection pool.
 */
public class SalConnection
{
    /**
     * Both fields are assigned by subclass constructors; the pool methods here dereference
     * connectionPool, so it must be set before they are called.
     */
    protected SalPreferences salPreferences;
    protected FileConnectionPool connectionPool;

    public synchronized void openConnection() throws SalConnectionException
    {
        connectionPool.openConnections();
    }

    public synchronized void closeConnection() throws SalConnectionException
    {
        connectionPool.closeConnections();
    }

    public synchronized FileConnectionPool getConnection()
    {
        return connectionPool;
    }

    public synchronized String getRealPicType(List<CcnProperties> ccnProperties)
    {
        return connectionPool.getRealPicType(ccnProperties);
    }

    public SalPreferences getSalPreferences()
    {
        return salPreferences;
    }
}
