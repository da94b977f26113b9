package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreNode;

/**
 * Commands sent over the CCN/IP connection of a node (see IPCommands).
 */
public interface CCNIPCommandInterface {
    /**
     * Sets the clocks of the devices on the CCN network of the node's connection to the server's time.
     * @throws com.callazo.green.common.CJRuntimeException when the node has no CCN/IP connection or it does not take it
     */
    void sendBroadcastTimesync(CoreNode node);
}
