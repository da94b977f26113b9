package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;

/**
 * A discovery of CCN devices: it scans its addresses, telling the observer of each device found
 * (a DiscoveredDevice), and applies the changes a user made to a device found to the database.
 */
public interface CoreDiscoveryInterface {
    /**
     * Scans the addresses.
     * @throws DeviceTypeMismatchException when a device is of another type than the database's at its address
     * @throws CJException when the scan cannot be made
     */
    void discover(DiscoveryObserver observer) throws DeviceTypeMismatchException, CJException;

    /** Applies the device's changes (usage, location, names) to the database. */
    void applyChanges(DiscoveredDevice device, DiscoveryObserver observer) throws CJException;

    /** The number of addresses scanned so far. */
    int getTotalScanned();

    /** The number of addresses to scan. */
    int getTotalToScan();
}
