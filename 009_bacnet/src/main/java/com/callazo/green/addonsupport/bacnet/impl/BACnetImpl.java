package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.bacnet.BACnet;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.ConnectionLookupException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The default implementation of the {@link BACnet} class that uses the
 * core implementation classes within this implementation package.
 */
public class BACnetImpl extends BACnet {
    private final AddOnInfoInternal addOnInfo;

    public BACnetImpl() {
        this(AddOnInfoInternal.getAddOnInfoInternal());
    }

    public BACnetImpl(AddOnInfoInternal addOnInfo) {
        this.addOnInfo = addOnInfo;
    }

    /**
     * Gets all BACnet connections.
     *
     * @return a non-null list of all BACnet connections
     */
    @NotNull
    public List<BACnetConnection> getConnections() {
        // A new list is built on every call, and it is empty when no BACnet connection exists.
        List<BACnetConnection> descriptors = new ArrayList<BACnetConnection>();
        Iterator iter = ConnectionManager.getConnectionsIterator();
        while (iter.hasNext()) {
            Connection connection = (Connection) iter.next();
            // Only BACnet/IP and RNet connections are BACnet connections here; every other
            // connection type is skipped.
            if (connection.getType() != ConnectionType.BACNET_IP && connection.getType() != ConnectionType.BACNET_RNET) {
                continue;
            }
            // A new wrapper is created on each call, so two calls never return the same objects.
            descriptors.add(new BACnetConnectionImpl(connection, addOnInfo));
        }
        return descriptors;
    }

    /**
     * Gets the default connection for this BAS system, which is the first BACnet/IP connection.
     *
     * @return The default connection for this BAS system
     * @throws ConnectionLookupException if the default connection cannot be retrieved
     */
    @NotNull
    public BACnetConnection getDefaultConnection() throws ConnectionLookupException {
        // The ConnectionManager iteration order decides which BACnet/IP connection counts as
        // first. RNet connections are never returned here.
        Iterator iter = ConnectionManager.getConnectionsIterator();
        while (iter.hasNext()) {
            Connection connection = (Connection) iter.next();
            if (connection.getType() == ConnectionType.BACNET_IP) {
                return new BACnetConnectionImpl(connection, addOnInfo);
            }
        }
        // Thrown when there is no BACnet/IP connection, even if RNet connections exist.
        throw new ConnectionLookupException("Cannot find a BACnet/IP connection");
    }

    /**
     * Gets a {@link BACnetConnection} object for a connection using the BACnet protocol over
     * BACnet/IP or RNet connections. The lookup is case sensitive.
     *
     * @param lookupString the lookup string for the desired connection
     * @return a {@link BACnetConnection} object
     * @throws ConnectionLookupException if no connection has the given lookup string
     */
    @NotNull
    public BACnetConnection lookup(@NotNull String lookupString) throws ConnectionLookupException {
        // Rebuilds the whole connection list on each lookup. String.equals makes the match case
        // sensitive, and the first match wins when lookup strings repeat.
        for (BACnetConnection descriptor : getConnections()) {
            if (descriptor.getLookupString().equals(lookupString)) {
                return descriptor;
            }
        }
        throw new ConnectionLookupException("Cannot find any connection with lookup string '" + lookupString + '\'');
    }
}
