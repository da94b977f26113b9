package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import java.net.InetSocketAddress;

/**
 * A BACnet/IP client of its own, apart from the server's connections (its own stack on a free
 * local port), for the test pages: the module status (the device object's name, vendor, model,
 * versions and system status) of a BACnet/IP device at an address, or of an MS/TP device behind
 * the router at the server's address. Addresses are "host" or "host:port" (port 47808 when none
 * is given). The answers are text; a failure is told in the text.
 */
public class SimpleBacnetApp {
    private static final int[] STATUS_PROPERTIES = {121, 70, 44, 12, 112};
    private static final String[] STATUS_LABELS = {"Vendor", "Model", "Firmware revision", "Application software", "System status"};
    private static final String[] SYSTEM_STATUS = {"operational", "operational read-only", "download required",
            "download in progress", "non-operational", "backup in progress"};
    private static final int PROP_OBJECT_IDENTIFIER = 75;
    private static final int PROP_OBJECT_NAME = 77;
    private static final int PROP_SYSTEM_STATUS = 112;
    /** How long the router to an MS/TP network is waited for, in ms. */
    private static final int ROUTER_WAIT = 3000;

    private final String serverAddress;
    private final int networkNumber;
    private final int deviceInstance;

    /**
     * @param serverAddress  the server (the router in front of MS/TP networks), "host[:port]"
     * @param networkNumber  the number of the BACnet/IP network this client is on (shown in the answers)
     * @param deviceInstance this client's own device instance
     */
    public SimpleBacnetApp(String serverAddress, int networkNumber, int deviceInstance) {
        this.serverAddress = serverAddress;
        this.networkNumber = networkNumber;
        this.deviceInstance = deviceInstance;
    }

    private static InetSocketAddress socketAddress(String address) throws CJException {
        byte[] mac = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, BACnet.DEFAULT_PORT);
        try {
            return new InetSocketAddress(java.net.InetAddress.getByAddress(java.util.Arrays.copyOf(mac, 4)),
                    ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF));
        } catch (java.net.UnknownHostException e) {
            throw new CJException("Not an IP address: " + address, e);
        }
    }

    /** A stack on a free local port whose broadcasts go to the server. */
    private BACnetProtocol start() throws CJException, CommException {
        BACnetProtocol protocol = new BACnetProtocol(deviceInstance, 0, new InetSocketAddress(0), socketAddress(serverAddress));
        protocol.setClientRetries(1);
        protocol.setConfirmedRequestTimeout(3000);
        protocol.start();
        return protocol;
    }

    /** The module status of the BACnet/IP device at the address ("host[:port]"). */
    public String executeModstat(String deviceAddress) {
        BACnetProtocol protocol = null;
        try {
            protocol = start();
            byte[] mac = CJCommUtility.parseMacAddressString(deviceAddress, MediaType.BACNET_IP, BACnet.DEFAULT_PORT);
            return moduleStatus(protocol.getAppLayer(), new BACnetAddress(0, mac), "BACnet/IP device at " + deviceAddress
                    + " (network " + networkNumber + ")");
        } catch (CJException | CommException e) {
            return "No module status from " + deviceAddress + ": " + e.getMessage() + "\r\n";
        } finally {
            if (protocol != null)
                protocol.stop();
        }
    }

    /** The module status of the MS/TP device at the MAC address on the MS/TP network behind the server. */
    public String executeMSTPModstat(int mstpNetwork, int macAddress) {
        BACnetProtocol protocol = null;
        String name = "MS/TP device " + macAddress + " on network " + mstpNetwork;
        try {
            protocol = start();
            protocol.getNetLayer().sendWhoIsRouter(mstpNetwork);
            BACnetRouterAddress router = protocol.getDevice().getAddressBindingTable().getNetBinding(mstpNetwork, ROUTER_WAIT);
            if (router == null)
                return "No router to network " + mstpNetwork + " answered at " + serverAddress + "\r\n";
            return moduleStatus(protocol.getAppLayer(), new BACnetAddress(mstpNetwork, new byte[]{(byte) macAddress}), name);
        } catch (CJException | CommException e) {
            return "No module status from " + name + ": " + e.getMessage() + "\r\n";
        } finally {
            if (protocol != null)
                protocol.stop();
        }
    }

    private static String moduleStatus(BACnetAppLayer app, BACnetAddress address, String name) throws CommException {
        StringBuilder report = new StringBuilder();
        int devid = readDevice(app, address, BACnet.makeObjid(8, BACnet.WILDCARD_INSTANCE), PROP_OBJECT_IDENTIFIER).decodeObjectId(-1);
        report.append("Module Status for ").append(name).append(" (device ").append(BACnet.intToDisplayString(devid)).append(")\r\n");
        appendStatus(report, app, address, devid, STATUS_PROPERTIES, STATUS_LABELS);
        return report.toString();
    }

    /**
     * Appends the device's name and one "  label: value" line for each of the device object
     * properties ("-" for one the device does not have; the system status by its name).
     */
    public static void appendStatus(StringBuilder report, BACnetAppLayer app, BACnetAddress address, int devid,
                                    int[] properties, String[] labels) throws CommException {
        report.append("  Name: ").append(BACnetDebug.tsValues(readDevice(app, address, devid, PROP_OBJECT_NAME))).append("\r\n");
        for (int i = 0; i < properties.length; i++) {
            String value;
            try {
                ASNBuffer b = readDevice(app, address, devid, properties[i]);
                if (properties[i] == PROP_SYSTEM_STATUS) {
                    int status = b.decodeEnumerated(-1);
                    value = status < SYSTEM_STATUS.length ? SYSTEM_STATUS[status] : Integer.toString(status);
                } else {
                    value = BACnetDebug.tsValues(b);
                }
            } catch (BACnetErrorException e) {
                value = "-";
            }
            report.append("  ").append(labels[i]).append(": ").append(value).append("\r\n");
        }
    }

    /** ReadProperty of a device object property at an address; the value's encoding. */
    public static ASNBuffer readDevice(BACnetAppLayer app, BACnetAddress address, int devid, int propid) throws CommException {
        ASNBuffer data = new ASNBuffer(12);
        data.encodeObjectId(0, devid);
        data.encodeEnumerated(1, propid);
        ASNBuffer ack = app.sendConfirmed(address, BACnetAppLayer.SERVICE_READ_PROPERTY, data);
        ack.decodeObjectId(0);
        ack.decodeEnumerated(1);
        if (ack.isContext(2))
            ack.decodeUnsigned(2);
        ack.decodeOpen(3);
        return ack.extractUntilClose(3);
    }
}
