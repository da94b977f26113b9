/*
 * Holds what a router reports about itself: its home address, device instance, subnet mask,
 * gateway, rotary address, serial number, model, vendor id and one PortInfo per port, all set once
 * in the constructor. The port list is copied on the way in and again on the way out, so no caller
 * can change the ports stored here.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.comm.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * What a router tells of itself when asked for its port information: its address and identity and
 * one entry per port. A stack listener gets it with stack event 8.
 */
public class ALCRouterInfo {
    /** One port of the router: the network it routes to, its media and whether it routes. */
    public static class PortInfo {
        /**
         * The network number this port routes to, kept as given; no range is checked.
         */
        private final int routingNet;
        private final MediaType mediaType;
        private final boolean portRouting;

        public PortInfo(int routingNet, MediaType mediaType, boolean portRouting) {
            this.routingNet = routingNet;
            this.mediaType = mediaType;
            this.portRouting = portRouting;
        }

        public int getRoutingNet() {
            return routingNet;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public boolean isPortRouting() {
            return portRouting;
        }
    }

    private final BACnetAddress homeAddress;
    private final int deviceInstance;
    private final String subnetMask;
    private final String defaultGatewayAddress;
    private final int rotaryAddress;
    private final String serialNumber;
    private final String modelName;
    private final int deviceVendorId;
    /**
     * Owned by this object: filled once from the constructor's list and never handed out directly.
     */
    private final List<PortInfo> portInfoList = new ArrayList<>();

    public ALCRouterInfo(BACnetAddress homeAddress, int deviceInstance, String subnetMask, String defaultGatewayAddress,
                         int rotaryAddress, String serialNumber, String modelName, int deviceVendorId, List<PortInfo> ports) {
        this.homeAddress = homeAddress;
        this.deviceInstance = deviceInstance;
        this.subnetMask = subnetMask;
        this.defaultGatewayAddress = defaultGatewayAddress;
        this.rotaryAddress = rotaryAddress;
        this.serialNumber = serialNumber;
        this.modelName = modelName;
        this.deviceVendorId = deviceVendorId;
        // Copies the entries, so later changes to the caller's list don't reach this object; a
        // null list throws NullPointerException here.
        portInfoList.addAll(ports);
    }

    public BACnetAddress getHomeAddress() {
        return homeAddress;
    }

    public int getDeviceInstance() {
        return deviceInstance;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getDefaultGatewayAddress() {
        return defaultGatewayAddress;
    }

    public int getRotaryAddress() {
        return rotaryAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public int getDeviceVendorId() {
        return deviceVendorId;
    }

    public List<PortInfo> getPortInfoList() {
        // A new list on each call, so a caller may sort or edit it without touching the stored
        // ports; the PortInfo entries are shared, but they have only final fields and getters.
        return new ArrayList<>(portInfoList);
    }
}
