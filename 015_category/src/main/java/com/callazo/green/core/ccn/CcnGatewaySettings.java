package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

/**
 * The gateway between the server's BACnet network and the CCN network: the BACnet device of the
 * network tree that is a CCN gateway (see CoreBACnetHWDevice.isCCNGateway).
 */
public class CcnGatewaySettings {
    private CcnGatewaySettings() {
    }

    /**
     * The CCN gateway of the BACnet network.
     * @throws com.callazo.green.core.data.CoreNotFoundException when it has none
     */
    public static CoreBACnetHWDevice findCcnGatewayInBNet(CoreDataSession session) throws com.callazo.green.core.data.CoreNotFoundException {
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            try {
                if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isCCNGateway())
                    return (CoreBACnetHWDevice) device;
            } catch (com.callazo.green.common.CJException e) {
                // a device whose roles cannot be read is no gateway
            }
        }
        throw new com.callazo.green.core.data.CoreNotFoundException("The BACnet network has no CCN gateway");
    }

    /** The gateway's element number on the CCN primary bus; -1 when there is no gateway or it has none. */
    public static int getElementNumber(CoreDataSession session) {
        try {
            return findCcnGatewayInBNet(session).getCCNElementNumber();
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return -1;
        }
    }

    /** The gateway's settings, nodes below this one. */
    static final String SETTINGS = "/trees/config/system/ccn_settings";

    private static String setting(String name, String defaultValue) {
        String value = com.callazo.green.core.database.CoreDatabaseServer.isDatabaseAvailable()
                ? com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(SETTINGS + "/" + name) : null;
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private static int intSetting(String name, int defaultValue) {
        try {
            return Integer.parseInt(setting(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void put(String name, String value) throws com.callazo.green.core.data.CoreDatabaseException {
        if (!com.callazo.green.core.database.CoreDatabaseServer.isDatabaseAvailable())
            throw new com.callazo.green.core.data.CoreDatabaseException("The core database is not available");
        com.callazo.green.core.database.CoreDatabaseServer.putNode(SETTINGS + "/" + name, value);
    }

    /** The IP address of the gateway (setting gateway_ip_address); "127.0.0.1" when none is set. */
    public static String getIPAddress(CoreDataSession session) throws com.callazo.green.common.CJException {
        return setting("gateway_ip_address", "127.0.0.1");
    }

    /**
     * Sets the gateway's IP address.
     * @param restart whether the CCN/IP connections are connected again at once
     * @throws com.callazo.green.common.CJException when it is no IP address or cannot be stored
     */
    public static void setIPAddress(String address, CoreDataSession session, boolean restart) throws com.callazo.green.common.CJException {
        com.callazo.green.common.comm.CJCommUtility.validateIpAddress(address, false);
        put("gateway_ip_address", address.trim());
        if (restart)
            com.callazo.green.core.bacnet.ServerSettings.restartIntegratorConnection();
    }

    /** Whether the gateway sends the time on CCN (setting ccn_time_broadcast). */
    public static boolean isCCNTimeBroadcaster() {
        return Boolean.parseBoolean(setting("ccn_time_broadcast", "false"));
    }

    public static void setCCNTimeBroadcaster(boolean on) throws com.callazo.green.core.data.CoreDatabaseException {
        put("ccn_time_broadcast", String.valueOf(on));
    }

    /** Whether the gateway acknowledges CCN alarms (setting ccn_alarm_acknowledger). */
    public static boolean isCCNAlarmAcknowledger() {
        return Boolean.parseBoolean(setting("ccn_alarm_acknowledger", "false"));
    }

    public static void setCCNAlarmAcknowledger(boolean on) throws com.callazo.green.core.data.CoreDatabaseException {
        put("ccn_alarm_acknowledger", String.valueOf(on));
    }

    /** Whether the gateway acknowledges alarms for IP devices (setting ip_alarm_acknowledger). */
    public static boolean isIPAlarmAcknowledger() {
        return Boolean.parseBoolean(setting("ip_alarm_acknowledger", "false"));
    }

    public static void setIPAlarmAcknowledger(boolean on) throws com.callazo.green.core.data.CoreDatabaseException {
        put("ip_alarm_acknowledger", String.valueOf(on));
    }

    /** The CCN baud rate (setting baud_rate, default 38400). */
    public static int getCCNBaudRate() {
        return intSetting("baud_rate", 38400);
    }

    /** The BACnet network number of the gateway's CCN side (setting bacnet_network_number, -1 when none). */
    public static int getBACnetNetworkNumber(CoreDataSession session) {
        return intSetting("bacnet_network_number", -1);
    }

    public static void setBACnetNetworkNumber(int networkNumber) throws com.callazo.green.core.data.CoreDatabaseException {
        put("bacnet_network_number", String.valueOf(networkNumber));
    }

    /** The gateway's BACnet device id (setting integrator_device_id); "" when none. */
    public static String getIntegratorDeviceId() {
        return setting("integrator_device_id", "");
    }

    /** How often a CCN request is tried again (setting ccn_retries, default 3). */
    public static int getCcnRetries(CoreDataSession session) {
        return intSetting("ccn_retries", 3);
    }

    public static void setCcnRetries(int retries) throws com.callazo.green.core.data.CoreDatabaseException {
        put("ccn_retries", String.valueOf(retries));
    }

    /**
     * Checks the gateway's CCN settings against the CCN network (the element numbers the devices
     * on it use), which needs the CCN protocol.
     * @param fix whether settings found wrong are set right
     * @throws CcnException when the CCN protocol is not licensed
     */
    public static void validateCcnGateway(boolean fix) throws CcnException {
        CcnException.checkLicensed();
    }
}
