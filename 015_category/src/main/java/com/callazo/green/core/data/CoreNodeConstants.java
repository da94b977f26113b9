package com.callazo.green.core.data;

/**
 * The ids of node attributes. VALUE is a node's own value; any other attribute is kept in a hidden
 * child of the node named "~" and the attribute's name (see CoreNode.getAttribute).
 */
public interface CoreNodeConstants {
    /** The node's own value. */
    int VALUE = 0;
    /** The BACnet network number of a network node ("~networknumber"). */
    int NETWORK_NUMBER = 1;
    /** A device's MAC address as text, e.g. "192.168.1.10:47808" on BACnet/IP ("~macaddress"). */
    int MAC_ADDRESS = 2;
    /** Whether a device is a BBMD of its network, "true" or "false" ("~bbmdrouter"). */
    int BBMD_ROUTER = 3;
}
