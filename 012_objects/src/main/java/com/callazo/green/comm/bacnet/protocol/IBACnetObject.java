package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * An object a local device serves. Property values are encoded into and decoded from a packet;
 * index -1 means the whole property, 0 the size of an array and 1..n one element. A read or write
 * that cannot be done throws a BACnetErrorException, which is sent back as an Error-PDU.
 */
public interface IBACnetObject {
    int getObjid();

    String getObjectName();

    /** The properties every object of its type has. */
    short[] getRequiredPropids();

    /** The further properties this object has. */
    short[] getOptionalPropids();

    void encodeProperty(BACnetPacket p, int propid, int index) throws CommException;

    /** Stores the value the packet holds; priority 1..16 for commandable properties, else -1. */
    void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException;
}
