package com.callazo.green.core.comm.connection;

import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.Core;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the core's field network connection at its start and takes it down at its stop. The
 * BACnet/IP connection is described by the core's settings (the product properties, so system
 * properties too):
 * <ul>
 * <li>bacnet.ip.port: the UDP port it is bound to; without it there is no BACnet/IP connection</li>
 * <li>bacnet.ip.address: the address it is bound to (default all addresses)</li>
 * <li>bacnet.ip.broadcast: the address its broadcasts go to, at its port (default 255.255.255.255)</li>
 * <li>bacnet.network: the BACnet network number it is on (default 1)</li>
 * <li>bacnet.deviceinstance: the instance of the core's own BACnet device (default 1)</li>
 * </ul>
 * The connection's node /trees/config/connections/bacnet_ip (its lookup string; see
 * putConnectionNode) is made when missing, and the BACnet network tree /trees/network becomes its
 * connection point, a BACnet network (node type 202) of its number, when it has none, so the
 * commands run at a node of that tree reach the connection; the link /trees/config/#bacnetip
 * gives that network the global name "#bacnetip" (see CoreDataSession.getNode). The server's
 * device instance is kept in /trees/config/system/device_instance.
 * <p>
 * The CCN/IP connection to a CCN gateway (lookup string ccn_ip, node
 * /trees/config/connections/ccn_ip) is described by:
 * <ul>
 * <li>ccn.ip.gateway: host:port the gateway listens at; without it there is no CCN/IP connection</li>
 * <li>ccn.ip.element: the server's own element number on CCN (default 239)</li>
 * </ul>
 * A gateway that cannot be reached at the start does not stop it: the connection is tried again
 * when it is used.
 * A node reaches it when it or a node above it names ccn_ip in its "~connection".
 * <p>
 * The BACnet connection over an RNet link (lookup string rnet, node /trees/config/connections/rnet)
 * is described by:
 * <ul>
 * <li>rnet.link: host:port the RNet link listens at; without it there is no RNet connection</li>
 * <li>rnet.mac: the server's own MAC address on RNet (default 0)</li>
 * </ul>
 * Its BACnet device is the server's (bacnet.deviceinstance). A link that cannot be reached at the
 * start does not stop it. A node reaches it when it or a node above it names rnet in its
 * "~connection".
 */
public class ConnectionStarter {
    public static final String LOOKUP = "bacnet_ip";
    private static final String CONNECTIONS_NODE = "/trees/config/connections";
    private static final String NETWORK_TREE = "/trees/network";

    private static final List<Connection> started = new ArrayList<Connection>();

    private ConnectionStarter() {
    }

    /**
     * Connects what the settings describe and adds it to the ConnectionManager.
     * @throws ConnectionException when the connection cannot be bound
     */
    public static synchronized void startConnections() throws ConnectionException {
        CoreDatabaseServer.putNode("/trees/config/system/device_instance", String.valueOf(Core.getIntProperty("bacnet.deviceinstance", 1)));
        startCcnConnection();
        startRnetConnection();
        String port = Core.getProperty("bacnet.ip.port", "").trim();
        if (port.isEmpty())
            return;
        int udpPort;
        try {
            udpPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConnectionException("The setting bacnet.ip.port is no port number: " + port);
        }
        String address = Core.getProperty("bacnet.ip.address", "").trim();
        InetSocketAddress bind = address.isEmpty() ? new InetSocketAddress(udpPort) : new InetSocketAddress(address, udpPort);
        if (bind.isUnresolved())
            throw new ConnectionException("Unknown address in the setting bacnet.ip.address: " + address);
        InetSocketAddress broadcast = new InetSocketAddress(Core.getProperty("bacnet.ip.broadcast", "255.255.255.255").trim(), udpPort);
        int network = Core.getIntProperty("bacnet.network", 1);

        BACnetIPConnection connection = new BACnetIPConnection("BACnet/IP", LOOKUP, network,
                Core.getIntProperty("bacnet.deviceinstance", 1), 24, bind, broadcast);
        connection.connect();
        ConnectionManager.addConnection(connection);
        started.add(connection);

        putConnectionNode(LOOKUP, connection.getName(), "port", String.valueOf(udpPort), "network", String.valueOf(network));
        if (CoreDatabaseServer.getNodeValue(NETWORK_TREE + "/~connection") == null) {
            CoreDatabaseServer.putNode(NETWORK_TREE + "/~connection", LOOKUP);
            CoreDatabaseServer.putNode(NETWORK_TREE + "/~networknumber", String.valueOf(network));
            CoreDatabaseServer.putNode(NETWORK_TREE + "/~nodetype", "202");
        }
        if (CoreDatabaseServer.getNodeValue("/trees/config/#bacnetip") == null)
            CoreDatabaseServer.putNode("/trees/config/#bacnetip/~target", NETWORK_TREE);
    }

    public static final String CCN_LOOKUP = "ccn_ip";

    private static void startCcnConnection() throws ConnectionException {
        String gateway = Core.getProperty("ccn.ip.gateway", "").trim();
        if (gateway.isEmpty())
            return;
        int colon = gateway.lastIndexOf(':');
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(gateway.substring(0, colon), Integer.parseInt(gateway.substring(colon + 1)));
        } catch (RuntimeException e) {
            throw new ConnectionException("The setting ccn.ip.gateway is no host:port: " + gateway);
        }
        CcnIPConnection connection = new CcnIPConnection("CCN/IP", CCN_LOOKUP, address, Core.getIntProperty("ccn.ip.element", 239));
        try {
            connection.connect();
        } catch (ConnectionException e) {
            // the gateway may come up later: the connection is tried again when it is used
            com.callazo.green.common.CJProduct.logFault("The CCN gateway is not reachable yet: " + e.getMessage());
        }
        ConnectionManager.addConnection(connection);
        started.add(connection);
        putConnectionNode(CCN_LOOKUP, connection.getName(), "gateway", gateway);
    }

    public static final String RNET_LOOKUP = "rnet";

    private static void startRnetConnection() throws ConnectionException {
        String link = Core.getProperty("rnet.link", "").trim();
        if (link.isEmpty())
            return;
        int colon = link.lastIndexOf(':');
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(link.substring(0, colon), Integer.parseInt(link.substring(colon + 1)));
        } catch (RuntimeException e) {
            throw new ConnectionException("The setting rnet.link is no host:port: " + link);
        }
        BACnetRnetConnection connection = new BACnetRnetConnection("RNet", RNET_LOOKUP, Core.getIntProperty("bacnet.deviceinstance", 1), 24,
                address, Core.getIntProperty("rnet.mac", 0));
        try {
            connection.connect();
        } catch (ConnectionException e) {
            com.callazo.green.common.CJProduct.logFault("The RNet link is not reachable: " + e.getMessage());
        }
        ConnectionManager.addConnection(connection);
        started.add(connection);
        putConnectionNode(RNET_LOOKUP, connection.getName(), "link", link);
    }

    /** The node type of a connection's node (the web UI lists the nodes of this type that have children). */
    private static final short NODE_TYPE_CONNECTION = 4;

    /**
     * Makes the connection's node below /trees/config/connections (its lookup string; its value the
     * connection's name) when missing: a node of type NODE_TYPE_CONNECTION whose children are the
     * settings it was made from (name, value, ...).
     */
    private static void putConnectionNode(String lookup, String name, String... settings) {
        String node = CONNECTIONS_NODE + "/" + lookup;
        if (CoreDatabaseServer.getNodeValue(node) != null)
            return;
        CoreDatabaseServer.putNode(node, name);
        CoreDatabaseServer.putNode(node + "/~nodetype", String.valueOf(NODE_TYPE_CONNECTION));
        for (int i = 0; i + 1 < settings.length; i += 2)
            CoreDatabaseServer.putNode(node + "/" + settings[i], settings[i + 1]);
    }

    /** Takes down and removes the connections startConnections set up. */
    public static synchronized void stopConnections() {
        for (Connection connection : started) {
            ConnectionManager.removeConnection(connection);
            connection.disconnect();
        }
        started.clear();
    }
}
