package com.callazo.green.core.bacnet.discovery;

/**
 * Names the network a device finder works on, by its BACnet network number.
 */
public class NetworkKey {
    private final int network;

    public NetworkKey(int network) {
        this.network = network;
    }

    public int getNetwork() {
        return network;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkKey && ((NetworkKey) o).network == network;
    }

    @Override
    public int hashCode() {
        return network;
    }
}
