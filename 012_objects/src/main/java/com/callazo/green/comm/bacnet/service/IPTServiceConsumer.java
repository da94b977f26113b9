package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

/**
 * Takes incoming private transfers of one service number. The packet's buffer holds the service
 * parameters.
 */
public interface IPTServiceConsumer {
    void process(BACnetPacket packet);

    boolean useDeadList();

    int getServiceNumber();
}
