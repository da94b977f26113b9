package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;

/**
 * What BACnet access works through: the client service of a connection and the number of its
 * local network.
 */
public interface BACnetEnvironment {
    @NotNull
    Service getClientService();

    int getLocalNetworkNumber();
}
