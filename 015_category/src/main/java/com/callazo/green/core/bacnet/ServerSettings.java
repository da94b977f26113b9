package com.callazo.green.core.bacnet;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * The server's own settings, kept as nodes below /trees/config/system.
 */
public class ServerSettings {
    /** Whether the server talks CCN, "true" or "false". */
    static final String USE_CCN = "/trees/config/system/use_ccn";

    private ServerSettings() {
    }

    /** Whether the server talks CCN: the setting is "true". */
    public static boolean isUseCcn(CoreDataSession session) {
        return CoreDatabaseServer.isDatabaseAvailable() && "true".equals(CoreDatabaseServer.getNodeValue(USE_CCN));
    }

    /**
     * The connection the server reaches the device through. For a CCN gateway that is the CCN/IP
     * connection to the gateway's IP address (the host of its MAC address); for any other device the
     * connection of its connection point.
     * @throws com.callazo.green.common.CJException when there is no such connection
     */
    public static com.callazo.green.core.comm.connection.Connection getConnectionForDevice(
            com.callazo.green.core.data.CoreBACnetHWDevice device) throws com.callazo.green.common.CJException {
        if (device == null)
            throw new com.callazo.green.core.comm.connection.ConnectionException("No device given");
        if (!device.isCCNGateway())
            return com.callazo.green.core.comm.connection.ConnectionManager.getConnection(device.findMyConnectionPoint());
        String mac = device.getAttribute(com.callazo.green.core.data.CoreNode.MAC_ADDRESS, "").trim();
        String host = mac.lastIndexOf(':') > 0 ? mac.substring(0, mac.lastIndexOf(':')) : mac;
        java.net.InetAddress address;
        try {
            address = java.net.InetAddress.getByName(host);
        } catch (java.net.UnknownHostException e) {
            throw new com.callazo.green.core.comm.connection.ConnectionException("The gateway " + device.getPath() + " has no IP address: " + mac);
        }
        for (java.util.Iterator it = com.callazo.green.core.comm.connection.ConnectionManager.getConnectionsIterator(); it.hasNext(); ) {
            Object connection = it.next();
            if (connection instanceof com.callazo.green.core.comm.connection.CcnIPConnection
                    && address.equals(((com.callazo.green.core.comm.connection.CcnIPConnection) connection).getRequestProcessor()
                    .getGateway().getAddress()))
                return (com.callazo.green.core.comm.connection.Connection) connection;
        }
        throw new com.callazo.green.core.comm.connection.ConnectionException("No CCN/IP connection to the gateway " + device.getPath() + " at " + host);
    }

    /** What the controller appliance's built-in device is: a CCN gateway, an open router, or none. */
    public enum EmbeddedDriverType {
        CCN, OPEN, NONE
    }

    /** The setting naming the built-in device's kind, "ccn" or "open". */
    static final String EMBEDDED_DRIVER_TYPE = "/trees/config/system/ccn_settings/embedded_driver_type";

    public static EmbeddedDriverType getEmbeddedDriverType() {
        String value = CoreDatabaseServer.isDatabaseAvailable() ? CoreDatabaseServer.getNodeValue(EMBEDDED_DRIVER_TYPE) : null;
        if ("ccn".equalsIgnoreCase(value == null ? null : value.trim()))
            return EmbeddedDriverType.CCN;
        if ("open".equalsIgnoreCase(value == null ? null : value.trim()))
            return EmbeddedDriverType.OPEN;
        return EmbeddedDriverType.NONE;
    }

    /**
     * Gives the device the BACnet device id (instance number).
     * @throws com.callazo.green.core.ccn.DeviceIdNotUniqueException when another device has it
     */
    public static void setBACnetDeviceId(com.callazo.green.core.data.CoreHWDevice device, int instance)
            throws com.callazo.green.core.ccn.DeviceIdNotUniqueException {
        if (device.getDeviceNumber() == instance)
            return;
        if (!com.callazo.green.core.data.CoreHWDevice.isUniqueDeviceNumber(device.getSession(), instance))
            throw new com.callazo.green.core.ccn.DeviceIdNotUniqueException("Device id " + instance + " is used by another device");
        device.setDeviceNumber(instance);
    }

    /**
     * Connects the server's CCN/IP connections to their gateways again (after the gateway's
     * settings changed).
     * @throws com.callazo.green.core.comm.connection.ConnectionException when one cannot connect
     */
    public static void restartIntegratorConnection() throws com.callazo.green.core.comm.connection.ConnectionException {
        for (java.util.Iterator it = com.callazo.green.core.comm.connection.ConnectionManager.getConnectionsIterator(); it.hasNext(); ) {
            Object connection = it.next();
            if (connection instanceof com.callazo.green.core.comm.connection.CcnIPConnection) {
                ((com.callazo.green.core.comm.connection.CcnIPConnection) connection).disconnect();
                ((com.callazo.green.core.comm.connection.CcnIPConnection) connection).connect();
            }
        }
    }

    /** The settings below. */
    static final String SYSTEM = "/trees/config/system";
    /** The gateway's CCN settings (see CcnGatewaySettings). */
    static final String CCN_SETTINGS = SYSTEM + "/ccn_settings";

    private static String setting(String path) {
        String value = CoreDatabaseServer.isDatabaseAvailable() ? CoreDatabaseServer.getNodeValue(path) : null;
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static int intSetting(String path, int defaultValue) {
        try {
            String value = setting(path);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void put(String path, String value) throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        CoreDatabaseServer.putNode(path, value);
    }

    /**
     * The server's element number on CCN (setting workstation_element; the product setting
     * ccn.ip.element, default 239, when it is not set).
     */
    public static int getWorkstationElementNumber(CoreDataSession session) {
        return intSetting(SYSTEM + "/workstation_element", com.callazo.green.core.main.Core.getIntProperty("ccn.ip.element", 239));
    }

    /**
     * Sets the CCN numbers: the server's element (workstation), the gateway's element (on the
     * gateway's device node, when there is a gateway) and the CCN baud rate (a gateway setting).
     * @throws com.callazo.green.common.CJException when they cannot be stored
     */
    public static void setCCNParameters(int workstationElement, int gatewayElement, int baudRate) throws com.callazo.green.common.CJException {
        put(SYSTEM + "/workstation_element", String.valueOf(workstationElement));
        try {
            com.callazo.green.core.data.CoreBACnetHWDevice gateway = com.callazo.green.core.ccn.CcnGatewaySettings.findCcnGatewayInBNet(CoreDataSession.getRootSession());
            gateway.setIntAttribute(com.callazo.green.core.data.NodeAttribute.lookup("ccnelement"), gatewayElement);
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            // no gateway: only the server's numbers are kept
        }
        put(CCN_SETTINGS + "/baud_rate", String.valueOf(baudRate));
    }

    /** The server's own BACnet device instance, as text (setting server_device_id; the product setting bacnet.deviceinstance, default 1). */
    public static String getServerDeviceId() {
        String id = setting(SYSTEM + "/server_device_id");
        return id != null ? id : String.valueOf(com.callazo.green.core.main.Core.getIntProperty("bacnet.deviceinstance", 1));
    }

    /**
     * Sets the server's own BACnet device instance, which devices also name as the recipient of
     * their events; it takes effect when the server's BACnet connection starts again.
     * @throws com.callazo.green.common.CJException when it is no instance number (0 to 4194302) or cannot be stored
     */
    public static void setServerAndEventRecipientIds(String deviceId) throws com.callazo.green.common.CJException {
        int instance;
        try {
            instance = Integer.parseInt(deviceId == null ? "" : deviceId.trim());
        } catch (NumberFormatException e) {
            throw new com.callazo.green.common.CJException("No device instance: " + deviceId);
        }
        if (instance < 0 || instance > 4194302)
            throw new com.callazo.green.common.CJException("No device instance: " + deviceId);
        put(SYSTEM + "/server_device_id", String.valueOf(instance));
    }

    /** The server's BACnet/IP connections. */
    private static java.util.List<com.callazo.green.core.comm.connection.BACnetIPConnection> bacnetConnections() {
        java.util.List<com.callazo.green.core.comm.connection.BACnetIPConnection> list = new java.util.ArrayList<com.callazo.green.core.comm.connection.BACnetIPConnection>();
        for (java.util.Iterator it = com.callazo.green.core.comm.connection.ConnectionManager.getConnectionsIterator(); it.hasNext(); ) {
            Object connection = it.next();
            if (connection instanceof com.callazo.green.core.comm.connection.BACnetIPConnection)
                list.add((com.callazo.green.core.comm.connection.BACnetIPConnection) connection);
        }
        return list;
    }

    /** How long (ms) the server waits for the answer to a BACnet request (setting bacnet_comm_timeout; the connection's own when not set). */
    public static int getBacnetCommTimeout() {
        java.util.List<com.callazo.green.core.comm.connection.BACnetIPConnection> connections = bacnetConnections();
        return intSetting(SYSTEM + "/bacnet_comm_timeout", connections.isEmpty() ? 3000 : connections.get(0).getProtocol().getConfirmedRequestTimeout());
    }

    /** Sets the BACnet request timeout (ms), for the server's BACnet connections too. */
    public static void setBacnetCommTimeout(int timeout) throws CoreDatabaseException {
        put(SYSTEM + "/bacnet_comm_timeout", String.valueOf(timeout));
        for (com.callazo.green.core.comm.connection.BACnetIPConnection connection : bacnetConnections())
            connection.getProtocol().setConfirmedRequestTimeout(timeout);
    }

    /** How often the server tries a BACnet request again (setting bacnet_comm_retries; the connection's own when not set). */
    public static int getBacnetCommRetries() {
        java.util.List<com.callazo.green.core.comm.connection.BACnetIPConnection> connections = bacnetConnections();
        return intSetting(SYSTEM + "/bacnet_comm_retries", connections.isEmpty() ? 3 : connections.get(0).getProtocol().getClientRetries());
    }

    /** Sets the BACnet request retries, for the server's BACnet connections too. */
    public static void setBacnetCommRetries(int retries) throws CoreDatabaseException {
        put(SYSTEM + "/bacnet_comm_retries", String.valueOf(retries));
        for (com.callazo.green.core.comm.connection.BACnetIPConnection connection : bacnetConnections())
            connection.getProtocol().setClientRetries(retries);
    }

    /**
     * Connects the server's CCN/IP connections to their gateways again.
     * @throws com.callazo.green.core.comm.connection.ConnectionException when one cannot connect
     */
    public static void restartCCNConnection() throws com.callazo.green.core.comm.connection.ConnectionException {
        restartIntegratorConnection();
    }

    /** The address of this server the CCN gateway sends to (setting ccn_ip_connection_address). */
    public static void setCCNIPConnectionIPAddress(String address) throws com.callazo.green.common.CJException {
        com.callazo.green.common.comm.CJCommUtility.validateIpAddress(address, false);
        put(CCN_SETTINGS + "/ccn_ip_connection_address", address.trim());
    }

    /** Whether the network's MS/TP network number is set automatically (the network's attribute "mstpnetworkauto"). */
    private static final com.callazo.green.core.data.NodeAttribute MSTP_AUTO = com.callazo.green.core.data.NodeAttribute.lookup("mstpnetworkauto");

    /** The number of the MS/TP network (the network node's number). */
    public static int getMSTPNetworkNumber(com.callazo.green.core.data.CoreNetwork network) {
        return network.getNetworkNumber();
    }

    /** Gives the MS/TP network the number; it is no longer set automatically. */
    public static void setMSTPNetworkNumber(com.callazo.green.core.data.CoreNetwork network, Integer number) throws com.callazo.green.common.CJException {
        setNetworkNumber(network, number);
        network.setBooleanAttribute(MSTP_AUTO, false);
    }

    public static boolean isMSTPNetworkAuto(com.callazo.green.core.data.CoreNetwork network) {
        return network.getBooleanAttribute(MSTP_AUTO);
    }

    /** Makes the MS/TP network's number be set automatically (by its router). */
    public static void setMSTPNetworkNumberToAuto(com.callazo.green.core.data.CoreNetwork network) {
        network.setBooleanAttribute(MSTP_AUTO, true);
    }

    /** The number of the BACnet/IP network; null when it has none. */
    public static Integer getBACnetIPNetworkNumber(com.callazo.green.core.data.CoreNetwork network) {
        return numberOf(network);
    }

    public static void setBACnetIPNetworkNumber(com.callazo.green.core.data.CoreNetwork network, Integer number) throws com.callazo.green.common.CJException {
        setNetworkNumber(network, number);
    }

    /** The number of the ARCNET network; null when it has none. */
    public static Integer getArcnetNetworkNumber(com.callazo.green.core.data.CoreNetwork network) {
        return numberOf(network);
    }

    public static void setArcnetNetworkNumber(com.callazo.green.core.data.CoreNetwork network, Integer number) throws com.callazo.green.common.CJException {
        setNetworkNumber(network, number);
    }

    /** The number of the BACnet Ethernet network; null when it has none. */
    public static Integer getEthernetNetworkNumber(com.callazo.green.core.data.CoreNetwork network) {
        return numberOf(network);
    }

    public static void setBACnetEthernetNetworkNumber(com.callazo.green.core.data.CoreNetwork network, Integer number) throws com.callazo.green.common.CJException {
        setNetworkNumber(network, number);
    }

    private static Integer numberOf(com.callazo.green.core.data.CoreNetwork network) {
        int number = network.getNetworkNumber();
        return number < 0 ? null : number;
    }

    /**
     * Gives the network the number (1 to 65534), which no other network of its kind may have.
     * @throws com.callazo.green.common.CJException when the number is out of range or taken
     */
    private static void setNetworkNumber(com.callazo.green.core.data.CoreNetwork network, Integer number) throws com.callazo.green.common.CJException {
        if (number == null || number < 1 || number > 65534)
            throw new com.callazo.green.common.CJException("No network number (1 to 65534): " + number);
        if (number == network.getNetworkNumber())
            return;
        if (!com.callazo.green.core.data.CoreNetwork.isUniqueNetworkNumber(network.getSession(), network.getNodeType(), number))
            throw new com.callazo.green.common.CJException("Another network has the number " + number);
        network.setNetworkNumber(number);
    }

    /**
     * Turns CCN use on or off.
     * @throws CoreDatabaseException when the core database is not started
     */
    public static void setUseCcn(CoreDataSession session, boolean useCcn) throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        CoreDatabaseServer.putNode(USE_CCN, String.valueOf(useCcn));
    }
}
