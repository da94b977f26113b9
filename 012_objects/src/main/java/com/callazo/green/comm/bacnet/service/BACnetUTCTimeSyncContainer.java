package com.callazo.green.comm.bacnet.service;

/**
 * A UTC-TimeSynchronization: to one device, or to a network (-1 every network) or one station on
 * it (mac null for a broadcast).
 */
public class BACnetUTCTimeSyncContainer extends BACnetContainer {
    private final int network;
    private final byte[] mac;

    public BACnetUTCTimeSyncContainer(String devid) {
        super(devid, null);
        this.network = -1;
        this.mac = null;
    }

    public BACnetUTCTimeSyncContainer(int network, byte[] mac) {
        super(null, null);
        this.network = network;
        this.mac = mac;
    }

    public int getNetwork() {
        return network;
    }

    public byte[] getMac() {
        return mac;
    }
}
