package com.callazo.green.core.gcp;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * The server's management of notification class 1 in its BACnet devices: when the system
 * setting "auto manage nc1" is on, member 0 of the recipient list of notification class 1 in each
 * device names this server's event recipient device, so alarms and trend notifications reach it.
 */
public class InstanceOverride {
    /** System setting node: whether notification class 1 is managed by the server ("true"/"1"). */
    static final String AUTO_MANAGE_NC1 = "/trees/config/system/auto_manage_nc1";
    /** System setting node: the device instance alarms are delivered to. */
    static final String EVENT_RECIPIENT_INSTANCE = "/trees/config/system/event_recipient_instance";
    /** Hidden child holding a BACnet object's id ("type:instance"); notification class 1 is "15:1". */
    static final String OBJECT_ID_CHILD = "~objectid";
    static final String NC1_OBJECT_ID = "15:1";

    private InstanceOverride() {
    }

    /**
     * The recipient notification class 1 of a site's devices should name: a device (byDevice, its
     * instance) or an address (the BACnet network number and the IP address "a.b.c.d").
     */
    public static class NotificationObject {
        public boolean byDevice;
        public int instance;
        public int network;
        public String address;
    }

    /**
     * The recipient the devices of the site deliver their alarms to when the server manages
     * notification class 1 (see setNotificationRecipient): the system's event recipient device.
     * @throws CoreNotFoundException when the system names no event recipient
     */
    public static NotificationObject getSiteNotificationObject(CoreNode site) throws CoreNotFoundException {
        String instance = CoreDatabaseServer.getNodeValue(EVENT_RECIPIENT_INSTANCE);
        NotificationObject recipient = new NotificationObject();
        recipient.byDevice = true;
        try {
            recipient.instance = instance == null ? 0 : Integer.parseInt(instance.trim());
        } catch (NumberFormatException e) {
            recipient.instance = 0;
        }
        if (recipient.instance <= 0)
            throw new CoreNotFoundException("No event recipient instance set in " + EVENT_RECIPIENT_INSTANCE);
        return recipient;
    }

    /** Whether the server keeps notification class 1 of its devices pointed at itself; off when unset. */
    public static boolean getAutoManageNC1() {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            return false;
        String value = CoreDatabaseServer.getNodeValue(AUTO_MANAGE_NC1);
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    /**
     * Points member 0 of the recipient list of the device's notification class 1 at the system's
     * event recipient: choice 0 (a device) with the device "8:instance".
     * @throws CoreNotFoundException when the device has no notification class 1 or the system
     *                               names no event recipient
     */
    public static void setNotificationRecipient(CoreNode device) throws CoreNotFoundException {
        String instance = CoreDatabaseServer.getNodeValue(EVENT_RECIPIENT_INSTANCE);
        int eventRecipient;
        try {
            eventRecipient = instance == null ? 0 : Integer.parseInt(instance.trim());
        } catch (NumberFormatException e) {
            eventRecipient = 0;
        }
        if (eventRecipient <= 0)
            throw new CoreNotFoundException("No event recipient instance set in " + EVENT_RECIPIENT_INSTANCE);
        String nc1 = findNotificationClass1(device.getFullPath());
        if (nc1 == null)
            throw new CoreNotFoundException("No notification class 1 in " + device.getFullPath());
        String recipient = nc1 + "/recipient_list/member/recipient";
        CoreDatabaseServer.putNode(recipient, "0");
        CoreDatabaseServer.putNode(recipient + "/device", "8:" + eventRecipient);
    }

    /**
     * The node of the device's setting that the parameter's instance override points at: the
     * override whose KEY is the parameter's key, below "driver_info/instance_overrides" of the
     * definition of the definition of the device's driver, names the node by its EXPRESSION, from
     * the device. Null when the driver defines no such override.
     * @throws com.callazo.green.common.CJException when the device has no driver or the expression names no node
     */
    public static CoreNode getInstanceOverrideNode(com.callazo.green.core.data.CoreHWDevice device, InstanceOverrideParameter parameter)
            throws com.callazo.green.common.CJException {
        CoreNode overrides;
        try {
            overrides = device.getDriver().getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION)
                    .getChild("driver_info").getChild("instance_overrides");
        } catch (CoreNotFoundException e) {
            return null;
        } catch (com.callazo.green.core.data.CoreIntegrityException e) {
            throw new com.callazo.green.common.CJException(e.getMessage(), e);
        }
        if (!overrides.hasChildByAttribute(CoreNode.KEY, parameter.key()))
            return null;
        return device.evalToNode(overrides.getChildByAttribute(CoreNode.KEY, parameter.key()).getAttribute(CoreNode.EXPRESSION, "").trim());
    }

    /** The path of the notification class 1 object at or below the path, or null; nested devices are not searched. */
    private static String findNotificationClass1(String path) {
        for (String child : CoreDatabaseServer.getChildPaths(path)) {
            String name = child.substring(child.lastIndexOf('/') + 1);
            if (name.startsWith("~"))
                continue;
            if (NC1_OBJECT_ID.equals(CoreDatabaseServer.getNodeValue(child + "/" + OBJECT_ID_CHILD)))
                return child;
            if (CoreDatabaseServer.getNodeValue(child + "/~deviceid") != null)
                continue;
            String found = findNotificationClass1(child);
            if (found != null)
                return found;
        }
        return null;
    }
}
