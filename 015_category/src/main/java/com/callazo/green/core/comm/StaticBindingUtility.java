package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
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

    private static AddressBindingTable table(Connection connection) throws CJException {
        if (!(connection instanceof BACnetIPConnection))
            throw new CJException("Connection " + connection.getName() + " is no BACnet/IP connection");
        return ((BACnetIPConnection) connection).getProtocol().getDevice().getAddressBindingTable();
    }

    private static int instance(CoreHWDevice device) throws CJException {
        String id = device.getDeviceId();
        if (id.isEmpty())
            throw new CJException(device + " has no BACnet device id");
        try {
            return com.callazo.green.comm.bacnet.protocol.BACnet.makeObjid(8, Integer.parseInt(id.substring(id.indexOf(':') + 1).trim()));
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
        byte[] mac = CJCommUtility.parseMacAddressString(device.getAttribute(CoreNode.MAC_ADDRESS), MediaType.BACNET_IP, 47808);
        int network = -1;
        for (CoreNode node = device.getParent(); node != null && network < 0; node = node.getParent())
            network = node.getIntAttribute(CoreNode.NETWORK_NUMBER);
        if (network < 0 || network == connection.getBACnetSystemNetworkNumber())
            network = 0;
        table.addAddressBinding(new BACnetAddressBinding(instance, new BACnetAddress(network, mac)), false);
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
