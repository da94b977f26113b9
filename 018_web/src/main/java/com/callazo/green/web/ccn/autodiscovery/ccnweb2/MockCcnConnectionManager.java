/*
 * Answers the discovery connection manager queries with fixed values: setup is complete and valid,
 * nothing is connecting, and the status key is empty; the constructor ignores its location.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryConnectionManagerInterface;

public class MockCcnConnectionManager implements DiscoveryConnectionManagerInterface {
    public MockCcnConnectionManager(CoreNode location) {
    }

    @Override
    public boolean isCcnSetupComplete() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Connection getCcnIpConnection() {
        // No IP connection is ever returned, so callers must handle null here.
        return null;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public String getStatusKey() {
        return "";
    }
}
