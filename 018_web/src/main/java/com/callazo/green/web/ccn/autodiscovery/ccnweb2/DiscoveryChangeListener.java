package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.core.ccn.DiscoveredDevice;

/**
 * Listens for changes to a device being observed.
 */
public interface DiscoveryChangeListener
{

    // indicates that a device has changed and the caller should re-load previously loaded content
    public void change(DiscoveredDevice device);

    /**
     * Counterpart to change(), for a device that is removed rather than modified.
     */
    public void delete(DiscoveredDevice device);
}
