package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreNode;

/**
 * Commands sent over every IP connection of the server at once (see IPCommands).
 */
public interface IPCommandInterface {
    /**
     * Sets the clocks of the devices to the server's time.
     * @param node where the command is given
     * @throws com.callazo.green.common.CJRuntimeException when a connection does not take it
     */
    void sendBroadcastTimesync(CoreNode node);
}
