package com.callazo.green.addonsupport.bacnet.config;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Settings of a BACnet access.
 */
public interface BACnetConfiguration {
    void setStringEncoding(@NotNull BACnetStringEncoding encoding);

    @NotNull
    BACnetStringEncoding getStringEncoding();

    /** How long device and object lookups wait for an answer. */
    void setLookupDeviceTimeout(long timeout, TimeUnit unit);

    long getLookupDeviceTimeout(TimeUnit unit);
}
