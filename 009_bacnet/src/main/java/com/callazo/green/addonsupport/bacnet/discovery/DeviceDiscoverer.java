package com.callazo.green.addonsupport.bacnet.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the devices of a network. Device instance limits of -1 (both) mean no limit.
 */
public interface DeviceDiscoverer {
    int NO_LIMIT = -1;

    /** Starts a discovery that tells the handler of each device until stop(). */
    void start(int networkNum, @NotNull DeviceDiscoveryHandler handler);

    void start(int networkNum, int devIdLowLimit, int devIdHighLimit, @NotNull DeviceDiscoveryHandler handler) throws IllegalArgumentException;

    void stop();

    /** Discovers for the given time and returns the devices found. */
    @NotNull
    List<BACnetDevice> search(int networkNum, long time, @NotNull TimeUnit unit) throws InterruptedException;

    @NotNull
    List<BACnetDevice> search(int networkNum, int devIdLowLimit, int devIdHighLimit, long time, @NotNull TimeUnit unit) throws InterruptedException;
}
