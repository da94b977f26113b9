package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

/**
 * One BACnet connection of the system.
 */
public interface BACnetConnection {
    @NotNull
    String getName();

    boolean isConnected();

    @NotNull
    String getLookupString();

    /** Access to the BACnet network of this connection. */
    @NotNull
    BACnetAccess getAccess();
}
