package com.callazo.green.comm.bacnet.service;

import java.util.TimeZone;

/**
 * A TimeSynchronization with the local time of a time zone (null: this machine's), with or without
 * daylight saving time: to one device, or to a network (-1 every network) or one station on it
 * (mac null for a broadcast).
 */
public class BACnetTimeSyncContainer extends BACnetContainer {
    private final int network;
    private final byte[] mac;
    private final TimeZone timeZone;
    private final boolean useDST;

    public BACnetTimeSyncContainer(String devid, TimeZone timeZone, boolean useDST) {
        super(devid, null);
        this.network = -1;
        this.mac = null;
        this.timeZone = timeZone;
        this.useDST = useDST;
    }

    public BACnetTimeSyncContainer(int network, byte[] mac, TimeZone timeZone, boolean useDST) {
        super(null, null);
        this.network = network;
        this.mac = mac;
        this.timeZone = timeZone;
        this.useDST = useDST;
    }

    public int getNetwork() {
        return network;
    }

    public byte[] getMac() {
        return mac;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public boolean isUseDST() {
        return useDST;
    }
}
