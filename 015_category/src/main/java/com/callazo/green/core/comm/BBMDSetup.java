package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The BBMDs of the system's BACnet/IP networks, as the database has them: a device is a BBMD of
 * the network it lies on when its BBMD_ROUTER attribute is set. Every BBMD of a network has the
 * same broadcast distribution table: the addresses of all BBMDs of that network.
 */
public class BBMDSetup {
    private static final String NETWORK_TREE = "/trees/network";

    private BBMDSetup() {
    }

    /** The broadcast distribution table the BBMDs of one network should have. */
    public static class BBMDTables {
        private final int network;
        private final List<CoreHWDevice> bbmds;
        private final List<String> addresses;

        BBMDTables(int network, List<CoreHWDevice> bbmds, List<String> addresses) {
            this.network = network;
            this.bbmds = bbmds;
            this.addresses = addresses;
        }

        public int getNetwork() {
            return network;
        }

        /** The table entries: the BBMDs' BACnet/IP addresses. */
        public List<String> getAddresses() {
            return addresses;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("BBMD table for network ").append(network).append(':');
            if (bbmds.isEmpty())
                sb.append(" no BBMDs");
            for (int i = 0; i < bbmds.size(); i++)
                sb.append("\n  ").append(addresses.get(i)).append("  \"").append(bbmds.get(i).getDisplayName()).append("\" (").append(bbmds.get(i)).append(')');
            return sb.toString();
        }
    }

    /** The BBMD devices below the nodes that have the network number, in path order. */
    public static List<CoreHWDevice> getBBMDList(CoreDataSession session, int network) {
        List<CoreHWDevice> bbmds = new ArrayList<CoreHWDevice>();
        for (CoreHWDevice device : devicesBelow(session.getRoot().getChildren(), -1))
            if (networkOf(device) == network && device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                bbmds.add(device);
        return CoreNode.sort(bbmds);
    }

    /**
     * The table of the network's BBMDs.
     * @throws CJException when a BBMD's MAC address is no BACnet/IP address
     */
    public static BBMDTables updateBBMDStatus(CoreDataSession session, int network) throws CJException {
        List<CoreHWDevice> bbmds = getBBMDList(session, network);
        List<String> addresses = new ArrayList<String>();
        for (CoreHWDevice bbmd : bbmds) {
            byte[] mac = BACnet.parseMacAddressString(bbmd.getAttribute(CoreNode.MAC_ADDRESS), MediaType.BACNET_IP);
            addresses.add(CJCommUtility.createMacAddressString(mac, MediaType.BACNET_IP, 0));
        }
        return new BBMDTables(network, bbmds, addresses);
    }

    /** The tables of every network that has a BBMD, by network number. */
    public static List<BBMDTables> updateBBMDStatusAll(CoreDataSession session) throws CJException {
        TreeSet<Integer> networks = new TreeSet<Integer>();
        for (CoreHWDevice device : devicesBelow(session.getRoot().getChildren(), -1))
            if (device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                networks.add(networkOf(device));
        List<BBMDTables> tables = new ArrayList<BBMDTables>();
        for (int network : networks)
            tables.add(updateBBMDStatus(session, network));
        return tables;
    }

    /** Makes the device a BBMD of its network. */
    public static void makeDeviceBbmd(CoreHWDevice device) {
        device.setBooleanAttribute(CoreNode.BBMD_ROUTER, true);
    }

    /** The devices this station can register with as a foreign device: every BBMD, in path order. */
    public static List<CoreHWDevice> getValidFDHosts(CoreDataSession session) {
        List<CoreHWDevice> hosts = new ArrayList<CoreHWDevice>();
        for (CoreHWDevice device : devicesBelow(session.getRoot().getChildren(), -1))
            if (device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                hosts.add(device);
        return CoreNode.sort(hosts);
    }

    /** The network number of the nearest node above the device that has one; -1 when none has. */
    private static int networkOf(CoreNode device) {
        for (CoreNode node = device.getParent(); node != null; node = node.getParent()) {
            int network = node.getIntAttribute(CoreNode.NETWORK_NUMBER);
            if (network >= 0)
                return network;
        }
        return -1;
    }

    /** The hardware devices among the nodes and below them, in the network tree only. */
    private static List<CoreHWDevice> devicesBelow(List<CoreNode> nodes, int depth) {
        List<CoreHWDevice> devices = new ArrayList<CoreHWDevice>();
        for (CoreNode node : nodes) {
            String path = node.getPath();
            if (!path.equals(NETWORK_TREE) && !path.startsWith(NETWORK_TREE + "/") && !NETWORK_TREE.startsWith(path + "/"))
                continue;
            if (node instanceof CoreHWDevice)
                devices.add((CoreHWDevice) node);
            devices.addAll(devicesBelow(node.getChildren(), depth + 1));
        }
        return devices;
    }
}
