/*
 * Presents an underlying connection as a BACnet connection, passing its name, state and lookup
 * path straight through. getAccess builds a new Context each time from a small environment that
 * supplies the connection's client service and its BACnet system network number.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.BACnetEnvironment;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;

/**
 *  Implementation of {@link BACnetConnection}.
 */
public class BACnetConnectionImpl implements BACnetConnection
{
    private final Connection conn;
    private final AddOnInfoInternal addOnInfo;

    public BACnetConnectionImpl(Connection conn, AddOnInfoInternal addOnInfo)
    {
        this.conn = conn;
        this.addOnInfo = addOnInfo;
    }

    @Override
    @NotNull
    public String getName()
    {
        return conn.getName();
    }

    @Override
    public boolean isConnected()
    {
        // Only the CONNECTED state counts; every other state reads as not connected.
        return conn.getState() == Connection.CONNECTED;
    }

    @Override
    @NotNull
    public String getLookupString() {
        return conn.getConnectionPath();
    }

    @Override
    @NotNull
    public BACnetAccess getAccess()
    {
        // Each call makes a new environment, Context and access object; nothing is cached here
        // between calls.
        return new BACnetAccessImpl(new Context(new BACnetEnvironmentImpl(conn, addOnInfo)));
    }

    /**
     * Adapts the connection to the environment interface that Context is built from.
     */
    private static final class BACnetEnvironmentImpl implements BACnetEnvironment
    {
        private final Connection conn;
        private final AddOnInfoInternal addOnInfo;

        public BACnetEnvironmentImpl(@NotNull Connection conn, @NotNull AddOnInfoInternal addOnInfo)
        {
            this.conn = conn;
            this.addOnInfo = addOnInfo;
        }

        @Override
        @NotNull
        public Service getClientService()
        {
            return conn.getClientService();
        }

        @Override
        public int getLocalNetworkNumber()
        {
            return conn.getBACnetSystemNetworkNumber();
        }
    }
}
