/*
 * Pairs a network number with a message, both fixed at construction; toString joins them as
 * "network: msg", e.g. "5: router found".
 */
package com.callazo.green.core.bacnet.discovery;

/**
 * A message of a discovery about a network.
 */
public class DiscoveryInfo {
    private final int network;
    private final String msg;

    public DiscoveryInfo(int network, String msg) {
        this.network = network;
        this.msg = msg;
    }

    public int getNetwork() {
        return network;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return network + ": " + msg;
    }
}
