package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.config.BACnetConfiguration;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the devices of one BACnet network connection.
 */
public interface BACnetAccess {
    /** Finds the device with this instance number. */
    @NotNull
    ReadResult<BACnetDevice> lookupDevice(int deviceInstance);

    /** Finds the device at this network number and MAC address. */
    @NotNull
    ReadResult<BACnetDevice> lookupDevice(int networkNumber, @NotNull MACAddress macAddress);

    /** Finds the device with this device object name. */
    @NotNull
    ReadResult<BACnetDevice> lookupDevice(@NotNull String deviceName);

    @NotNull
    NetworkDiscoverer createNetworkDiscoverer();

    @NotNull
    DeviceDiscoverer createDeviceDiscoverer();

    @NotNull
    BACnetConfiguration getConfiguration();
}
