/*
 * Declares start, stop and shutdown for discovery, plus a consumer hook.
 */
package com.callazo.green.web.ccn.autodiscovery;

public interface DiscoveryManagerInterface
{

    public void stop();

    public void setDiscoveryConsumer(DiscoveryConsumer consumer);

    public void start();

    public void shutdown();
}
