package com.callazo.green.addonsupport.bacnet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the BACnet add-on API: the BACnet connections of this system.
 */
public abstract class BACnet {
    /** Every BACnet connection (BACnet/IP and RNet). */
    @NotNull
    public abstract List<BACnetConnection> getConnections();

    /** The first BACnet/IP connection. */
    @NotNull
    public abstract BACnetConnection getDefaultConnection() throws ConnectionLookupException;

    /** The connection with this lookup string (case sensitive). */
    @NotNull
    public abstract BACnetConnection lookup(@NotNull String lookupString) throws ConnectionLookupException;
}
