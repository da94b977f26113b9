package com.callazo.green.comm;

/**
 * Told of events in a protocol stack layer. BACnet event types: 2 = a router to a network became
 * known (argument BACnetRouterAddress), 7 = a device address binding became known
 * (BACnetAddressBinding), 9 = an object name binding became known (BACnetObjectBinding).
 */
public interface StackListener {
    int ROUTER_BINDING = 2;
    int ADDRESS_BINDING = 7;
    int OBJECT_BINDING = 9;

    void stackEvent(int type, Object argument);
}
