package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

/**
 * Static address bindings of the devices in the database: a device's BACnet address made from its
 * MAC address attribute and the network it lies on, put into (and taken out of) the address
 * binding table of its connection's BACnet stack.
 */
public class StaticBindingUtility {
    private StaticBindingUtility() {
    }

    /** The connection whose stack establishCacheAndBindings fills. */
    private Connection connection;

    public StaticBindingUtility(Connection connection) {
        this.connection = connection;
    }

    /**
     * Binds every BACnet device of the database that has a MAC address and lies below the
     * connection's network (see addBindingIfNecessary) in the connection's stack.
     * @throws CJException when the connection is no BACnet/IP connection
     */
    public void establishCacheAndBindings() throws CJException {
        table(connection);
        for (CoreNode node : CoreHWDevice.getAllDevices(com.callazo.green.core.data.CoreDataSession.getRootSession())) {
            if (!(node instanceof com.callazo.green.core.data.CoreBACnetHWDevice) || !node.hasAttribute(CoreNode.MAC_ADDRESS))
                continue;
            try {
                if (ConnectionManager.getConnection(node.findMyConnectionPoint()) != connection)
                    continue;
                addBindingIfNecessary(connection, (CoreHWDevice) node);
            } catch (CJException e) {
                // a device without a connection point or with a bad MAC address is left to Who-Is
            }
        }
    }

    private static AddressBindingTable table(com.callazo.green.serviceframework.Service service) throws CJException {
        if (service == null || !(service.getRequestProcessor() instanceof com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor))
            throw new CJException("The service carries no BACnet requests");
        return ((com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor) service.getRequestProcessor()).getAddressBindingTable();
    }

    /** Binds the device ("type:instance" or "DEV:instance") to the MAC address on the network (0 the local one). */
    public static void addDeviceBinding(com.callazo.green.serviceframework.Service service, String devid, int network, byte[] mac) throws CJException {
        table(service).addAddressBinding(new BACnetAddressBinding(RPUtility.parseObjectId(devid), new BACnetAddress(network, mac)), true);
    }

    /**
     * Binds the device as addDeviceBinding does. The binding table keeps addresses only, so the
     * segmentation, max APDU, vendor and max segments given are not kept; the stack asks every
     * device with its own settings.
     */
    public static void addDeviceBindingAll(com.callazo.green.serviceframework.Service service, String devid, int network, byte[] mac,
                                           boolean segmentation, int maxApdu, int vendorId, int maxSegments) throws CJException {
        addDeviceBinding(service, devid, network, mac);
    }

    /** Binds the network to the router with the MAC address on the local network. */
    public static void addNetworkBinding(com.callazo.green.serviceframework.Service service, int network, byte[] mac) throws CJException {
        table(service).addNetBinding(new com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress(network, new BACnetAddress(0, mac)), true);
    }

    /** The binding table of the connection's BACnet stack (BACnet/IP, RNet). */
    private static AddressBindingTable table(Connection connection) throws CJException {
        if (connection instanceof BACnetIPConnection)
            return ((BACnetIPConnection) connection).getProtocol().getDevice().getAddressBindingTable();
        try {
            return RPUtility.processorOf(connection).getProtocol().getDevice().getAddressBindingTable();
        } catch (CJException e) {
            throw new CJException("Connection " + connection.getName() + " is no BACnet connection");
        }
    }

    private static int instance(CoreHWDevice device) throws CJException {
        String id = device.getDeviceId();
        if (id.isEmpty())
            throw new CJException(device + " has no BACnet device id");
        try {
            return BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, Integer.parseInt(id.substring(id.indexOf(':') + 1).trim()));
        } catch (NumberFormatException e) {
            throw new CJException(device + " has a bad BACnet device id: " + id);
        }
    }

    /** The binding the connection's stack has for the device; null when it has none. */
    public static BACnetAddressBinding getExistingAddressBinding(Connection connection, CoreHWDevice device) throws CJException {
        return table(connection).getAddressBinding(instance(device), 0);
    }

    /**
     * Binds the device from the database when the stack has no binding for it: its MAC address
     * (BACnet/IP) on network 0 when the network it lies on is the connection's own (or has no
     * number), else on that network.
     * @throws CJException when the device has no device id or no BACnet/IP MAC address
     */
    public static void addBindingIfNecessary(Connection connection, CoreHWDevice device) throws CJException {
        AddressBindingTable table = table(connection);
        int instance = instance(device);
        if (table.getAddressBinding(instance, 0) != null)
            return;
        byte[] mac = BACnet.parseMacAddressString(device.getAttribute(CoreNode.MAC_ADDRESS), MediaType.BACNET_IP);
        int network = -1;
        for (CoreNode node = device.getParent(); node != null && network < 0; node = node.getParent())
            network = node.getIntAttribute(CoreNode.NETWORK_NUMBER);
        if (network < 0 || network == connection.getBACnetSystemNetworkNumber())
            network = 0;
        table.addAddressBinding(new BACnetAddressBinding(instance, new BACnetAddress(network, mac)), false);
    }

    /** The devices bound by bindDevice that had no binding before. */
    private static final java.util.Set<String> boundForWork = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Binds the device from the database (see addBindingIfNecessary) for a piece of work on it; a
     * device without a MAC address is left to be found with Who-Is.
     */
    public static void bindDevice(CoreHWDevice device) throws CJException {
        if (!device.hasAttribute(CoreNode.MAC_ADDRESS))
            return;
        ConnectionSession session = ConnectionManager.connectTo(device);
        try {
            if (getExistingAddressBinding(session.getConnection(), device) == null) {
                addBindingIfNecessary(session.getConnection(), device);
                boundForWork.add(device.getPath());
            }
        } finally {
            session.disconnect();
        }
    }

    /** Removes the binding bindDevice made for the device; a binding it found stays. */
    public static void removeBindingIfNecessary(CoreHWDevice device) throws CJException {
        if (boundForWork.remove(device.getPath()))
            removeBinding(device);
    }

    /** Removes the device's bindings from the stack of its connection. */
    public static void removeBinding(CoreHWDevice device) throws CJException {
        ConnectionSession session = ConnectionManager.connectTo(device);
        try {
            table(session.getConnection()).removeAddressBinding(instance(device));
        } finally {
            session.disconnect();
        }
    }
}
