package com.callazo.green.comm.bacnet.protocol;

/**
 * A network reachable through a router, and the router's address on the local network.
 */
public class BACnetRouterAddress {
    private final int network;
    private final BACnetAddress routerAddress;

    public BACnetRouterAddress(int network, BACnetAddress routerAddress) {
        this.network = network;
        this.routerAddress = routerAddress;
    }

    public int getNetwork() {
        return network;
    }

    /** The router's MAC address on the local network. */
    public byte[] getMacAddress() {
        return routerAddress.getMacAddress();
    }

    public BACnetAddress getRouterAddress() {
        return routerAddress;
    }

    @Override
    public String toString() {
        return "network " + network + " via " + routerAddress;
    }
}
