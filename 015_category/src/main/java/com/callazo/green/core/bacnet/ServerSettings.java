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
        String mac = device.getAttribute(com.callazo.green.core.data.CoreNode.MAC_ADDRESS).trim();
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
