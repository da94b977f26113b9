package com.callazo.green.comm.bacnet.protocol;

/**
 * A network reachable through a router, and the router's address on the local network; as an
 * address it is that network with the router's MAC address.
 */
public class BACnetRouterAddress extends BACnetAddress {
    private final int network;
    private final BACnetAddress routerAddress;

    public BACnetRouterAddress(int network, BACnetAddress routerAddress) {
        super(network, routerAddress.getMacAddress());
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
