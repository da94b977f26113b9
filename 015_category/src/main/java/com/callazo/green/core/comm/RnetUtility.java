package com.callazo.green.core.comm;

import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The RNet link of a node's connection (a BACnetRnetConnection at its connection point): setting
 * it to a device's network, clearing it, and asking the module it is connected to who it is.
 * A device on RNet has its one-octet RNet MAC address in "~macaddress" (decimal, 0 to 254) and its
 * network in the "~networknumber" of the nearest node above it that has one.
 */
public class RnetUtility {
    /** How long the module is waited for to answer, in ms. */
    static final long HOST_TIMEOUT_MILLIS = 3000;

    private RnetUtility() {
    }

    private static BACnetRnetConnection connectionOf(CoreNode node) throws CJException {
        Connection connection = ConnectionManager.getConnection(node.findMyConnectionPoint());
        if (!(connection instanceof BACnetRnetConnection))
            throw new CJException(node.getPath() + " is not reached over an RNet connection");
        return (BACnetRnetConnection) connection;
    }

    private static int networkOf(CoreNode device) throws CJException {
        for (CoreNode node = device.getParent(); node != null; node = node.getParent()) {
            int network = node.getIntAttribute(CoreNode.NETWORK_NUMBER);
            if (network >= 0)
                return network;
        }
        throw new CJException("No network number above " + device.getPath());
    }

    private static byte[] macOf(CoreHWDevice device) throws CJException {
        String text = device.getAttribute(CoreNode.MAC_ADDRESS, "").trim();
        try {
            int mac = Integer.parseInt(text);
            if (mac >= 0 && mac < BACnetDataLinkRnet.BROADCAST_MAC)
                return new byte[]{(byte) mac};
        } catch (NumberFormatException e) {
            // told below
        }
        throw new CJException(device + " has no RNet MAC address (0 to 254): \"" + text + "\"");
    }

    /**
     * Sets the RNet link of the device's connection to the device's network and MAC address, and
     * binds the device there.
     * @param force whether frames to the device go to every station, so the connected module takes them whatever its address
     * @throws CJException when the device is not on an RNet connection or has no network or MAC address
     */
    public static void rnetHere(CoreHWDevice device, boolean force) throws CJException {
        BACnetRnetConnection connection = connectionOf(device);
        byte[] mac = macOf(device);
        connection.getDataLink().setNetwork(networkOf(device), mac, force);
        connection.getProtocol().getDevice().getAddressBindingTable().addAddressBinding(
                new BACnetAddressBinding(RPUtility.parseObjectId(device.getDeviceId()), new BACnetAddress(0, mac)), false);
    }

    /** The network the RNet link of the device's connection is set to; -1 when none is. */
    public static int getNetwork(CoreHWDevice device) throws CJException {
        return connectionOf(device).getDataLink().getNetwork();
    }

    /** The MAC address the RNet link of the device's connection is set to; null when none is. */
    public static byte[] getMac(CoreHWDevice device) throws CJException {
        return connectionOf(device).getDataLink().getMac();
    }

    /** Clears the network of the RNet link of the node's connection. */
    public static void rnetClear(CoreNode node) throws CJException {
        connectionOf(node).getDataLink().clear();
    }

    /**
     * Asks the module the RNet link of the node's connection reaches who it is: a Who-Is to it, and
     * its I-Am.
     * @throws CJException when no network is set or no module answers
     */
    public static RnetHost rnetHost(CoreNode node) throws CJException {
        return rnetHost(connectionOf(node));
    }

    /**
     * Asks the module the connection's RNet link reaches who it is (see rnetHost(CoreNode)).
     * @throws CJException when it is no RNet connection, no network is set or no module answers
     */
    public static RnetHost rnetHost(Connection rnetConnection) throws CJException {
        if (!(rnetConnection instanceof BACnetRnetConnection))
            throw new CJException("The connection " + (rnetConnection == null ? "" : rnetConnection.getName()) + " is no RNet connection");
        BACnetRnetConnection connection = (BACnetRnetConnection) rnetConnection;
        BACnetDataLinkRnet link = connection.getDataLink();
        byte[] mac = link.getMac();
        if (link.getNetwork() < 0 || mac == null)
            throw new CJException("No RNet network is set (rnet here)");
        final BlockingQueue<BACnetAddressBinding> answers = new ArrayBlockingQueue<BACnetAddressBinding>(16);
        StackListener listener = (type, argument) -> {
            if (type == StackListener.ADDRESS_BINDING)
                answers.offer((BACnetAddressBinding) argument);
        };
        connection.getProtocol().getAppLayer().registerStackListener(listener);
        try {
            RPUtility.processorOf(connection).getClientHelper().sendWhoIs(0, mac);
            long end = System.currentTimeMillis() + HOST_TIMEOUT_MILLIS;
            for (long left = HOST_TIMEOUT_MILLIS; left > 0; left = end - System.currentTimeMillis()) {
                BACnetAddressBinding answer = answers.poll(left, TimeUnit.MILLISECONDS);
                if (answer == null)
                    break;
                BACnetAddress from = answer.getAddress();
                if (from.getNetwork() == 0 && (link.isForce() || from.getMacAddress().length == 1 && from.getMacAddress()[0] == mac[0]))
                    return new RnetHost(link.getNetwork(), from.getMacAddress(), answer.getDevid() & 0x3FFFFF);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            connection.getProtocol().getAppLayer().unregisterStackListener(listener);
        }
        throw new CJException("No module answers on the RNet link at " + link.getNetwork() + ":" + String.format("%02X", mac[0] & 0xFF));
    }
}
