package com.callazo.green.web.ccn.autodiscovery;

import com.callazo.green.comm.ccn.DiscoveryObserver;

public interface DiscoveryConsumer extends DiscoveryObserver
{
    /**
     * Indicates that a failure happened in the worker thread
     * @param msg
     */
    void failure(String msg);

    /**
     * Failure carrying a numbered error for localized text; msg may hold an address.
     */
    void i18nFailure(String msg, int errorNumber);

    /**
     * an event indicating that the discovery operation has been cancelled
     */
    void cancel();
}
