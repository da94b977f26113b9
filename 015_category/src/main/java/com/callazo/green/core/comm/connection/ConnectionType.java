package com.callazo.green.core.comm.connection;

/**
 * The kinds of field network connection.
 */
public enum ConnectionType {
    BACNET_IP, BACNET_RNET, BACNET_MSTP, BACNET_ETHERNET, CCN_IP, NO_CONNECT
}
