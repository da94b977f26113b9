package com.callazo.green.web.ccn.autodiscovery;

import com.callazo.green.core.comm.connection.Connection;

/**
 * A simple interface for checking in on the current Connection status.
 */
public interface DiscoveryConnectionManagerInterface {

    /**
     * True only while no setup error was recorded while looking up the connection.
     */
    public boolean isCcnSetupComplete();

    public boolean isValid();

    public Connection getCcnIpConnection();

    public boolean isConnecting();

    /**
     * Key into the static text resources that describes the connection state.
     */
    public String getStatusKey();
}
