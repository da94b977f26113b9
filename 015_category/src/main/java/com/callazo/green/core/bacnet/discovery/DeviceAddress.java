/*
 * Holds a device's network number and device instance as an immutable pair, compared and hashed on
 * both fields so it can key maps and sets; toString gives "network:instance", e.g. "5:1200".
 */
package com.callazo.green.core.bacnet.discovery;

/**
 * A BACnet device as discovery finds it: its network number and device instance.
 */
public class DeviceAddress {
    private final int network;
    private final int instance;

    public DeviceAddress(int network, int instance) {
        this.network = network;
        this.instance = instance;
    }

    public int getNetwork() {
        return network;
    }

    public int getInstance() {
        return instance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceAddress && ((DeviceAddress) o).network == network && ((DeviceAddress) o).instance == instance;
    }

    @Override
    public int hashCode() {
        // Network 5, instance 1200 gives 5 * 31 + 1200 = 1355.
        return network * 31 + instance;
    }

    @Override
    public String toString() {
        return network + ":" + instance;
    }
}
