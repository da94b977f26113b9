package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetServer;

/**
 * An object of a test device that runs while the device runs (trend logs sampling, programs).
 */
public interface IObjectLifecycle {
    void start(BACnetServer server);

    void stop();
}
