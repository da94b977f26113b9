package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * Is told how a CCN discovery (of the devices on the buses, or of a device's tables) goes, and
 * steers it: a discovery asks it whether to stop, which bus or element to pass over, and for the
 * observer of the table discovery of each device it finds.
 */
public interface DiscoveryObserver {
    /** The discovery starts. */
    void start();

    /** A device (its address) or table is being tried. */
    void attempt(Object status);

    /** A device (a DiscoveredDevice) or table was found. */
    void update(Object changedSubject) throws CJException;

    /** A change found was applied to the database, with a message about it. */
    void updateOnApplyChanges(String msg, Object changedSubject) throws CJException;

    /** Trying the address failed. */
    void failed(Object address, String message);

    /** The discovery ended. */
    void complete();

    /** A message for the user: a key of a text with its arguments, or the text itself. */
    void notifyUser(String msg, Object[] args, boolean isKey);

    /** The device at the address is beyond a limit of the system (see the result). */
    void notifyOfReachingLimit(CcnAddress address, SystemLimitsCheckResult result);

    /** How many addresses are to be tried, and how many have been. */
    void reportProgress(int total, int complete);

    /** The observer of the table discovery of the device; null for none. */
    DiscoveryObserver startTableDiscovery(Object device);

    /** Asks the discovery to pass over the rest of the bus. */
    void skipBus(int busNumber);

    /** Asks the discovery to pass over the element of the bus. */
    void skipElement(int busNumber, int elementNumber);

    /** The device at the address was passed over. */
    void skippedDevice(Object address);

    /** The bus the discovery is asked to pass over; -1 for none. */
    int getEntireBus();

    /** The bus and element the discovery is asked to pass over ({-1, -1} or empty for none). */
    int[] getDeviceAddress();

    /** Whether the user asked the discovery to stop. */
    boolean hasCancelled();

    /** The discovery stopped because it was asked to. */
    void operationHasBeenCanceled();
}
