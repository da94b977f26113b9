package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

/**
 * The MAC address of a device on its network.
 */
public interface MACAddress {
    /** A copy of the address bytes. */
    @NotNull
    byte[] getBytes();

    /** The text form usual for the kind of network. */
    @NotNull
    String asString();
}
