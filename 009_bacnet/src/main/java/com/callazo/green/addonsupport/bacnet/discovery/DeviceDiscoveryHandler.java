package com.callazo.green.addonsupport.bacnet.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;

import org.jetbrains.annotations.NotNull;

/**
 * Told of each device a discovery finds (once per device and run).
 */
public interface DeviceDiscoveryHandler {
    void discoveredDevice(@NotNull BACnetDevice device);
}
