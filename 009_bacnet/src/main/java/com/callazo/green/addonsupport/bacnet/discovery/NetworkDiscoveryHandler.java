package com.callazo.green.addonsupport.bacnet.discovery;

/**
 * Told of each network number a discovery finds (once per network and run).
 */
public interface NetworkDiscoveryHandler {
    void discoveredNetwork(int networkNumber);
}
