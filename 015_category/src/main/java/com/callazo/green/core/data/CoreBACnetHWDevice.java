package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * A hardware device on BACnet: a device node with its BACnet device id ("8:instance") in the
 * hidden child "~deviceid". Its objects lie below it, each with its id ("type:instance") in the
 * hidden child "~objectid".
 */
public class CoreBACnetHWDevice extends CoreHWDevice {
    static final String DEVICE_ID_CHILD = "~deviceid";
    static final String OBJECT_ID_CHILD = "~objectid";
    /** Notification class (type 15) instance 1. */
    static final String NC1_OBJECT_ID = "15:1";
    /** The property of a notification class that lists its recipients. */
    static final String RECIPIENT_LIST = "recipient_list";

    CoreBACnetHWDevice(CoreDataSession session, String path) {
        super(session, path);
    }

    private static final NodeAttribute COLD_START_PASSWORD = NodeAttribute.lookup("coldstartpassword");
    private static final NodeAttribute WARM_START_PASSWORD = NodeAttribute.lookup("warmstartpassword");

    /** The password the device wants with a cold start request ("~coldstartpassword"); "" for none. */
    public String getColdStartPassword() {
        return getAttribute(COLD_START_PASSWORD, "");
    }

    /** The password the device wants with a warm start request ("~warmstartpassword"); "" for none. */
    public String getWarmStartPassword() {
        return getAttribute(WARM_START_PASSWORD, "");
    }

    /**
     * The recipient list of the device's notification class 1 (devices nested below are not
     * searched).
     * @throws CoreNotFoundException when the device has no notification class 1 or it no recipient list
     */
    public CoreNode findMyRecipientList() throws CoreNotFoundException {
        String nc1 = findObject(getPath(), NC1_OBJECT_ID);
        if (nc1 == null)
            throw new CoreNotFoundException("No notification class 1 in " + getPath());
        return nodeAt(nc1).getChild(RECIPIENT_LIST);
    }

    private static String findObject(String below, String objectId) {
        for (String child : CoreDatabaseServer.getChildPaths(below)) {
            if (child.charAt(child.lastIndexOf('/') + 1) == '~')
                continue;
            if (objectId.equals(CoreDatabaseServer.getNodeValue(child + "/" + OBJECT_ID_CHILD)))
                return child;
            if (CoreDatabaseServer.getNodeValue(child + "/" + DEVICE_ID_CHILD) != null)
                continue;
            String found = findObject(child, objectId);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * What the device is, as its hidden child "~roles" lists (comma-separated): "ivuintegrator",
     * "ivuopenlink", "ccngateway", "embeddedccngateway", "embeddedivuopenrouter".
     */
    private boolean hasRole(String role) {
        for (String item : getAttribute(ROLES, "").split(",")) {
            if (item.trim().equalsIgnoreCase(role))
                return true;
        }
        return false;
    }

    private static final NodeAttribute ROLES = NodeAttribute.lookup("roles");
    private static final NodeAttribute CCN_ELEMENT = NodeAttribute.lookup("ccnelement");

    public boolean isIvuIntegrator() {
        return hasRole("ivuintegrator");
    }

    public boolean isIvuOpenLink() {
        return hasRole("ivuopenlink");
    }

    /** @throws com.callazo.green.common.CJException when the device's roles cannot be read */
    public boolean isCCNGateway() throws com.callazo.green.common.CJException {
        return hasRole("ccngateway") || isEmbeddedCcnGateway();
    }

    public boolean isEmbeddedCcnGateway() {
        return hasRole("embeddedccngateway");
    }

    public boolean isEmbeddedIvuOpenRouter() {
        return hasRole("embeddedivuopenrouter");
    }

    /** The child of a device that holds what its BACnet protocol supports (see getBacnetProtocolNode). */
    static final String BACNET_PROTOCOL_CHILD = "bacnet_protocol";

    /**
     * The node that holds, in the database, what the device's BACnet protocol supports: its child
     * "bacnet_protocol", with protocol_services_supported (a child per service, true or false),
     * protocol_version, protocol_revision and Max_APDU_Length_Accepted.
     * @throws CoreNotFoundException when the device has none
     */
    public CoreNode getBacnetProtocolNode() throws CoreNotFoundException {
        return getChild(BACNET_PROTOCOL_CHILD);
    }

    /** The device's element number on CCN ("~ccnelement"); -1 when it has none. */
    public int getCCNElementNumber() {
        return getIntAttribute(CCN_ELEMENT);
    }

    /**
     * The node of the driver that says how the device's id is chosen (1 automatic).
     * @throws CoreNotFoundException when the device has no driver or its driver no such node
     */
    public CoreNode getAutoDeviceIdSchemeNode() throws CoreNotFoundException {
        try {
            return getDriver().evalToNode("device/auto_device_id_scheme");
        } catch (CoreExpressionException | CoreIntegrityException e) {
            throw new CoreNotFoundException("Driver of " + getPath() + " has no device id scheme", e);
        }
    }

    /**
     * The device's BACnet address from the database: the network number of the nearest network
     * above it (0 when none has one) and its MAC address written the way the media of its network
     * writes it (BACnet/IP when not set).
     * @throws com.callazo.green.common.CJException when the device has no MAC address that fits the media
     */
    public com.callazo.green.comm.bacnet.protocol.BACnetAddress getBACnetAddress() throws com.callazo.green.common.CJException {
        int network = -1;
        com.callazo.green.common.comm.MediaType media = null;
        for (CoreNode node = getParent(); node != null && network < 0; node = node.getParent()) {
            network = node.getIntAttribute(NETWORK_NUMBER, -1);
            if (media == null && node.hasAttribute(MEDIA_TYPE))
                media = com.callazo.green.common.comm.MediaType.fromString(node.getAttribute(MEDIA_TYPE));
        }
        if (media == null || media == com.callazo.green.common.comm.MediaType.UNKNOWN)
            media = com.callazo.green.common.comm.MediaType.BACNET_IP;
        byte[] mac = com.callazo.green.comm.bacnet.protocol.BACnet.parseMacAddressString(getAttribute(MAC_ADDRESS), media);
        return new com.callazo.green.comm.bacnet.protocol.BACnetAddress(Math.max(network, 0), mac);
    }
}
