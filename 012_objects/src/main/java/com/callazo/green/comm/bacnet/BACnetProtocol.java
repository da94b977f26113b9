package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;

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
    private BACnetServer server;
    /** The data link the network layer sends through; null for the network layer's own BACnet/IP link. */
    private BACnetDataLink dataLink;

    public BACnetProtocol(int deviceInstance, int vendorId, InetSocketAddress bindAddress, InetSocketAddress broadcastAddress) {
        AddressBindingTable table = new AddressBindingTable();
        device = new BACnetDevice(deviceInstance, table);
        netLayer = new BACnetNetLayer(bindAddress, broadcastAddress, table);
        appLayer = new BACnetAppLayer(netLayer, device, vendorId);
    }

    /**
     * A stack whose local device is the given one (for example a device spec that serves its
     * objects through {@link #getServer()}); the device's binding table is the stack's.
     */
    public BACnetProtocol(BACnetDevice device, int vendorId, InetSocketAddress bindAddress, InetSocketAddress broadcastAddress) {
        this.device = device;
        netLayer = new BACnetNetLayer(bindAddress, broadcastAddress, device.getAddressBindingTable());
        appLayer = new BACnetAppLayer(netLayer, device, vendorId);
    }

    /**
     * A stack on another data link (e.g. RNet, see protocol.BACnetDataLinkRnet) whose network layer
     * sends through it; the device's binding table is the stack's.
     */
    public BACnetProtocol(BACnetDevice device, int vendorId, BACnetNetLayer netLayer, BACnetDataLink dataLink) {
        this.device = device;
        this.netLayer = netLayer;
        this.dataLink = dataLink;
        appLayer = new BACnetAppLayer(netLayer, device, vendorId);
    }

    /** The server side of the stack, made on first use; it then answers other devices' requests. */
    public synchronized BACnetServer getServer() {
        if (server == null)
            server = new BACnetServer(this);
        return server;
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

    /** The data link under the network layer (BACnet/IP unless the stack was made on another). */
    public BACnetDataLink getDataLink() {
        return dataLink != null ? dataLink : new BACnetDataLink(netLayer);
    }

    /** The layer that keeps the confirmed request transactions (the application layer). */
    public BACnetAppLayer getTSMLayer() {
        return appLayer;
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
