/*
 * Every entry is held by id in one map, so queryById finds networks, devices and equipment alike,
 * while a second map lists each parent's children in the order they were added. getChildren and
 * getVirtualReferences read that same child list and split it by IsEquipment: equipment comes only
 * from the second method. createDevice and addEquipment need their parent entry to be in the id
 * map first, so networks come before devices and devices before equipment. All public methods
 * synchronize on the instance, which guards both maps and the network list.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.AbstractChangeWatcherGlobal;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The discovery data of MockUIDeviceFinder, held in memory instead of the database: a BACnet/IP
 * network (network 1) and an MS/TP network (network 2) behind it, the devices put on them and
 * the equipment of the devices, as entries with the discovery attributes the pages show.
 */
public class MockBacnetDiscoveryDataAccessLayer {
    /**
     * Ids of the two network entries; addDevice looks the networks up by these ids, and
     * createDevice makes routers only under ROOT_NETWORK_DBID.
     */
    public static final Long ROOT_NETWORK_DBID = Long.valueOf(1000);
    public static final Long MSTP_NETWORK_DBID = Long.valueOf(1001);

    /**
     * Adding an entry whose id is already present replaces it here, but any earlier child list
     * still holds the old entry.
     */
    private final Map<Object, GenericDataEntry> entries = new LinkedHashMap<Object, GenericDataEntry>();
    /**
     * Keyed by the parent's getId(); devices and equipment share one list.
     */
    private final Map<Object, List<DataEntry>> children = new LinkedHashMap<Object, List<DataEntry>>();
    private final List<DataEntry> networks = new ArrayList<DataEntry>();
    private AbstractChangeWatcherGlobal listener;

    public MockBacnetDiscoveryDataAccessLayer() {
        // The BACnet/IP network is added first, so it comes first in getChildren(null).
        networks.add(network(ROOT_NETWORK_DBID, "/trees/network/ip", "BACnet/IP", 1));
        networks.add(network(MSTP_NETWORK_DBID, "/trees/network/ip/mstp", "MS/TP", 2));
    }

    private GenericDataEntry network(Long dbid, String path, String name, int number) {
        GenericDataEntry network = new GenericDataEntry(dbid, path, null);
        network.setAttribute(DiscoveryDataAttribute.IsNetwork.attr(), Boolean.TRUE);
        network.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), name);
        network.setAttribute(DiscoveryDataAttribute.Network.attr(), Integer.valueOf(number));
        entries.put(dbid, network);
        return network;
    }

    /** The listener of the data's changes (the finder's). */
    public synchronized void setListener(AbstractChangeWatcherGlobal listener) {
        this.listener = listener;
    }

    public synchronized DataEntry queryById(Object id) throws DataEntryNotFoundException {
        DataEntry entry = entries.get(id);
        if (entry == null)
            throw new DataEntryNotFoundException("Failed to find DataEntry " + id, null);
        return entry;
    }

    /** The networks for null, else the entry's devices (not its equipment, see getVirtualReferences). */
    public synchronized List<DataEntry> getChildren(DataEntry parent) {
        // A copy, so callers cannot change the network list.
        if (parent == null)
            return new ArrayList<DataEntry>(networks);
        List<DataEntry> list = new ArrayList<DataEntry>();
        List<DataEntry> below = children.get(parent.getId());
        if (below != null) {
            for (DataEntry child : below) {
                // Entries that have no IsEquipment value (null) count as devices.
                if (child.getAttribute(DiscoveryDataAttribute.IsEquipment.attr()) != Boolean.TRUE)
                    list.add(child);
            }
        }
        return list;
    }

    /** The equipment of the device's entry. */
    public synchronized List<DataEntry> getVirtualReferences(DataEntry device) {
        List<DataEntry> list = new ArrayList<DataEntry>();
        List<DataEntry> below = children.get(device.getId());
        if (below != null) {
            for (DataEntry child : below) {
                if (child.getAttribute(DiscoveryDataAttribute.IsEquipment.attr()) == Boolean.TRUE)
                    list.add(child);
            }
        }
        return list;
    }

    private void addChild(DataEntry parent, DataEntry child) {
        List<DataEntry> below = children.get(parent.getId());
        if (below == null) {
            below = new ArrayList<DataEntry>();
            children.put(parent.getId(), below);
        }
        below.add(child);
        // The child must be a GenericDataEntry, or this cast throws ClassCastException.
        entries.put(child.getId(), (GenericDataEntry) child);
    }

    /**
     * A device on the network entry: a router on the BACnet/IP network, a controller on any other.
     */
    public synchronized DataEntry createDevice(Long dbid, String referenceName, String displayName, int network, int instance, DataEntry parentNetwork)
            throws DataEntryNotFoundException {
        // The parent must already be in the id map; a network entry that was built elsewhere with
        // an unknown id is refused.
        if (!entries.containsKey(parentNetwork.getId()))
            throw new DataEntryNotFoundException("No network " + parentNetwork.getPath(), null);
        // The path is the parent's path plus the name, e.g. "/trees/network/ip/mstp/device7".
        GenericDataEntry device = new GenericDataEntry(dbid, parentNetwork.getPath() + "/" + referenceName, null);
        // The parent's id alone sets the role: under id 1000 IsRouter is true and IsController
        // false; under 1001 it is the other way round.
        boolean router = ROOT_NETWORK_DBID.equals(parentNetwork.getId());
        device.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), displayName);
        device.setAttribute(DiscoveryDataAttribute.Network.attr(), Integer.valueOf(network));
        device.setAttribute(DiscoveryDataAttribute.DeviceAddress.attr(), new DeviceAddress(network, instance));
        device.setAttribute(DiscoveryDataAttribute.IsRouter.attr(), Boolean.valueOf(router));
        device.setAttribute(DiscoveryDataAttribute.IsController.attr(), Boolean.valueOf(!router));
        device.setAttribute(DiscoveryDataAttribute.State.attr(), UIState.UNKNOWN);
        addChild(parentNetwork, device);
        return device;
    }

    /** The entry of a device of the database, on the network of its number (else the BACnet/IP one). */
    public synchronized DataEntry addDevice(UIDeviceData bean) {
        DataEntry network = entries.get(MSTP_NETWORK_DBID);
        // Only a bean whose net equals the MS/TP network's number (2) goes there; net 5, for
        // example, goes on the BACnet/IP network but keeps 5 in its Network and DeviceAddress.
        if (!Integer.valueOf(bean.getNet()).equals(network.getAttribute(DiscoveryDataAttribute.Network.attr())))
            network = entries.get(ROOT_NETWORK_DBID);
        try {
            return createDevice(bean.getDbid(), "device" + bean.getDbid(), bean.getDeviceName(), bean.getNet(), bean.getDevInstance(), network);
        } catch (DataEntryNotFoundException e) {
            // Both networks are put in the id map by the constructor, so the check in createDevice
            // passes; the checked exception is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** An equipment of the device's entry. */
    public synchronized DataEntry addEquipment(DataEntry device, int dbid, String name) throws DataEntryNotFoundException {
        if (!entries.containsKey(device.getId()))
            throw new DataEntryNotFoundException("No device " + device.getPath(), null);
        // The int dbid is boxed as a Long, so it shares the id space of devices: equipment 7 and
        // device 7 have equal ids in the id map.
        GenericDataEntry equipment = new GenericDataEntry(Long.valueOf(dbid), device.getPath() + "/equipment" + dbid, null);
        equipment.setAttribute(DiscoveryDataAttribute.IsEquipment.attr(), Boolean.TRUE);
        equipment.setAttribute(DiscoveryDataAttribute.DeviceName.attr(), name);
        // Address and state are the device's values at this call; later changes to the device are
        // not passed on to the equipment.
        equipment.setAttribute(DiscoveryDataAttribute.DeviceAddress.attr(), device.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr()));
        equipment.setAttribute(DiscoveryDataAttribute.State.attr(), device.getAttribute(DiscoveryDataAttribute.State.attr()));
        addChild(device, equipment);
        return equipment;
    }
}
