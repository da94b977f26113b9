package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;

import java.net.InetSocketAddress;

/**
 * One BACnet/IP protocol stack: the local device with its binding tables, the network layer on a
 * UDP socket and the application layer. The bind address and the broadcast address are settings;
 * in tests both point at this machine (loopback).
 */
public class BACnetProtocol {
    private final BACnetDevice device;
    private final BACnetNetLayer netLayer;
    private final BACnetAppLayer appLayer;

    public BACnetProtocol(int deviceInstance, int vendorId, InetSocketAddress bindAddress, InetSocketAddress broadcastAddress) {
        AddressBindingTable table = new AddressBindingTable();
        device = new BACnetDevice(deviceInstance, table);
        netLayer = new BACnetNetLayer(bindAddress, broadcastAddress, table);
        appLayer = new BACnetAppLayer(netLayer, device, vendorId);
    }

    public void start() throws CommException {
        netLayer.start();
    }

    public void stop() {
        netLayer.stop();
    }

    public BACnetDevice getDevice() {
        return device;
    }

    public BACnetNetLayer getNetLayer() {
        return netLayer;
    }

    public BACnetAppLayer getAppLayer() {
        return appLayer;
    }

    /** How many times a confirmed request is sent before it fails. */
    public int getClientRetries() {
        return appLayer.getRetries();
    }

    public void setClientRetries(int retries) {
        appLayer.setRetries(retries);
    }

    /** Milliseconds a confirmed request waits for its answer, per try. */
    public int getConfirmedRequestTimeout() {
        return appLayer.getTimeout();
    }

    public void setConfirmedRequestTimeout(int timeout) {
        appLayer.setTimeout(timeout);
    }
}
