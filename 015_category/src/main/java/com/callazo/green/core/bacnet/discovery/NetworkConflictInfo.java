package com.callazo.green.core.bacnet.discovery;

/**
 * A discovery found a network number used twice (by a router it found and by the database).
 */
public class NetworkConflictInfo extends DiscoveryInfo {
    public NetworkConflictInfo(int network, String msg) {
        super(network, msg);
    }
}
