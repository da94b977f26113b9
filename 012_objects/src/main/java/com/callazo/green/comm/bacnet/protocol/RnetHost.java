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

    /** "network:mac device=8:instance", e.g. "5:10 device=8:4490". */
    @Override
    public String toString() {
        return network + ":" + CJIO.byteArrayToString(mac) + " device=8:" + deviceInstance;
    }
}
