package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;

/**
 * The module an RNet link is connected to, as it answered: the RNet network, its MAC address on
 * it and its BACnet device instance.
 */
public class RnetHost {
    private final int network;
    private final byte[] mac;
    private final int deviceInstance;

    public RnetHost(int network, byte[] mac, int deviceInstance) {
        this.network = network;
        this.mac = mac.clone();
        this.deviceInstance = deviceInstance;
    }

    public int getNetwork() {
        return network;
    }

    public byte[] getMac() {
        return mac.clone();
    }

    public int getDeviceInstance() {
        return deviceInstance;
    }

    /** Whether the module has no device instance of its own yet: it answers with the highest instance, 4194303 (X'3FFFFF'). */
    public boolean isUnconfigured() {
        return deviceInstance == BACnet.WILDCARD_INSTANCE;
    }

    /** "network:mac device=8:instance", e.g. "5:10 device=8:4490". */
    @Override
    public String toString() {
        return network + ":" + CJIO.byteArrayToString(mac) + " device=8:" + deviceInstance;
    }
}
