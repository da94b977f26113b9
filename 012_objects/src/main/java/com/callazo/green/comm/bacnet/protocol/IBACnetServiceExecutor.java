package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * Carries out one confirmed service for a local device's server. The request packet's buffer
 * holds the service data. A BACnetErrorException is answered with an Error-PDU.
 */
public interface IBACnetServiceExecutor {
    /** The service data of the ComplexACK, or null when a SimpleACK answers the request. */
    ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException;
}
