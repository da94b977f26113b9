package com.callazo.green.core.comm;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.SimpleBacnetApp;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.Map;

/**
 * Device look-ups and the module status report. The module status of a BACnet device is read from
 * its device object (name, vendor, model, firmware and application versions, protocol, system
 * status, APDU size, database revision) and shown as one "name: value" line each.
 */
public class CommServiceUtility {
    /** Hidden child of a BACnet device node with its device id (see CoreBACnetHWDevice). */
    private static final String DEVICE_ID_CHILD = "~deviceid";

    /** Device object properties of the report, with their labels. */
    private static final int[] STATUS_PROPERTIES = {BACnetDeviceSpec.PROP_VENDOR_NAME, BACnetDeviceSpec.PROP_MODEL_NAME,
            BACnetDeviceSpec.PROP_FIRMWARE_REVISION, BACnetDeviceSpec.PROP_APPLICATION_SOFTWARE_VERSION,
            BACnetDeviceSpec.PROP_PROTOCOL_VERSION, BACnetDeviceSpec.PROP_PROTOCOL_REVISION, BACnetDeviceSpec.PROP_SYSTEM_STATUS,
            BACnetDeviceSpec.PROP_MAX_APDU_LENGTH_ACCEPTED, BACnetDeviceSpec.PROP_DATABASE_REVISION};
    private static final String[] STATUS_LABELS = {"Vendor", "Model", "Firmware revision", "Application software",
            "Protocol version", "Protocol revision", "System status", "Max APDU length", "Database revision"};

    private CommServiceUtility() {
    }

    /**
     * The device node whose BACnet device id is the given one: "8:instance" or the instance alone.
     * @throws CoreNotFoundException when the text is no device id or no device in the database has it
     */
    public static CoreNode resolveDeviceIdToCoreNode(CoreDataSession session, String deviceId) throws CoreNotFoundException {
        String id = deviceId == null ? "" : deviceId.trim();
        int instance;
        try {
            int colon = id.indexOf(':');
            if (colon >= 0 && Integer.parseInt(id.substring(0, colon).trim()) != BACnet.DEVICE_OBJECT_TYPE)
                throw new CoreNotFoundException("Not a device id: " + deviceId);
            instance = Integer.parseInt(id.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            throw new CoreNotFoundException("Not a device id: " + deviceId);
        }
        String wanted = BACnet.DEVICE_OBJECT_TYPE + ":" + instance;
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(DEVICE_ID_CHILD).entrySet()) {
            if (wanted.equals(entry.getValue().trim())) {
                try {
                    return session.getRoot().evalToNode(entry.getKey());
                } catch (CoreExpressionException e) {
                    break;
                }
            }
        }
        throw new CoreNotFoundException("No device " + wanted + " in the database");
    }

    /**
     * The module status report of the device node (asked by its device id).
     * @throws CJException when the device can't be addressed or does not answer
     */
    public static String getModuleStatus(Connection connection, CoreNode device) throws CJException {
        return getModuleStatus(connection, device, null);
    }

    /**
     * The module status report of a device.
     * @param device    the device node; null when the address names the device
     * @param parameter "mac:network,media:address" (media b BACnet/IP, e Ethernet, a ARCNET,
     *                  m MS/TP) to ask at that address; otherwise (null or "") the device node's
     *                  device id is asked
     * @throws CJException when the device can't be addressed or does not answer
     */
    public static String getModuleStatus(Connection connection, CoreNode device, String parameter) throws CJException {
        BACnetAppLayer app = RPUtility.processorOf(connection).getProtocol().getAppLayer();
        BACnetAddress address;
        String name;
        if (parameter != null && parameter.startsWith("mac:")) {
            address = parseMac(parameter.substring(4), connection.getBACnetSystemNetworkNumber());
            name = parameter;
        } else if (parameter != null && parameter.startsWith("cmnet:")) {
            throw new CJException("Module status of CMnet devices is not available on connection " + connection.getName());
        } else if (device instanceof CoreHWDevice) {
            int devid = RPUtility.parseObjectId(((CoreHWDevice) device).getDeviceId());
            if (device.hasAttribute(CoreNode.MAC_ADDRESS))
                StaticBindingUtility.addBindingIfNecessary(connection, (CoreHWDevice) device);
            try {
                address = RPUtility.processorOf(connection).getClientHelper().resolve(devid);
            } catch (CommException e) {
                throw new CJException(e.getMessage(), e);
            }
            name = device.toString();
        } else {
            throw new CJException("No device to get the module status of");
        }

        StringBuilder report = new StringBuilder();
        try {
            int devid = SimpleBacnetApp.readDevice(app, address, BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, BACnet.WILDCARD_INSTANCE), BACnetDeviceSpec.PROP_OBJECT_IDENTIFIER).decodeObjectId(-1);
            report.append("Module Status for ").append(name).append(" (device ").append(BACnet.intToDisplayString(devid))
                    .append(" at ").append(address).append(")\r\n");
            SimpleBacnetApp.appendStatus(report, app, address, devid, STATUS_PROPERTIES, STATUS_LABELS);
        } catch (CommException e) {
            throw new CJException("No module status from " + name + ": " + e.getMessage(), e);
        }
        return report.toString();
    }

    /** "network,media:address"; the connection's own network is the local network 0. */
    private static BACnetAddress parseMac(String text, int ownNetwork) throws CJException {
        int comma = text.indexOf(',');
        int colon = text.indexOf(':', comma + 1);
        if (comma < 0 || colon < 0)
            throw new CJException("Not a mac address (mac:<network>,<media type>:<address>): mac:" + text);
        int network;
        try {
            network = Integer.parseInt(text.substring(0, comma).trim());
        } catch (NumberFormatException e) {
            throw new CJException("Not a network number: " + text.substring(0, comma));
        }
        MediaType type;
        switch (text.substring(comma + 1, colon).trim().toLowerCase()) {
            case "b": type = MediaType.BACNET_IP; break;
            case "e": type = MediaType.ETHERNET; break;
            case "a": type = MediaType.ARCNET; break;
            case "m": type = MediaType.MS_TP; break;
            default: throw new CJException("Unknown media type in mac:" + text);
        }
        byte[] mac = BACnet.parseMacAddressString(text.substring(colon + 1), type);
        return new BACnetAddress(network == ownNetwork ? 0 : network, mac);
    }
}
