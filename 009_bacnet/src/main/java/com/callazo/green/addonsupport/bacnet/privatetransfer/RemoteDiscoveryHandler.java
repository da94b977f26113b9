package com.callazo.green.addonsupport.bacnet.privatetransfer;

/**
 * Told of each remote airflow discovery answer a device sends on its own.
 */
public interface RemoteDiscoveryHandler {
    void handle(RemoteDiscoveryResponse response);
}
