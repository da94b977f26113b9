package com.callazo.green.core.comm;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.connection.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * What a device's objects say about the device's set-up.
 */
public class ObjectUtility {
    private static final int NOTIFICATION_CLASS_TYPE = 15;
    private static final short PROP_RECIPIENT_LIST = 102;

    private ObjectUtility() {
    }

    /** One recipient of a notification class of a device: the device or the address it sends to. */
    public static class AlarmRecipients {
        private final String deviceId;
        private final int notificationInstance;
        private final String recipient;

        public AlarmRecipients(String deviceId, int notificationInstance, String recipient) {
            this.deviceId = deviceId;
            this.notificationInstance = notificationInstance;
            this.recipient = recipient;
        }

        /** The recipient device's id ("8:instance"); "" when the recipient is an address. */
        public String getDeviceId() {
            return deviceId;
        }

        public int getNotificationInstance() {
            return notificationInstance;
        }

        /** The recipient as text: "device 8:12" or "address 0:C0A80105BAC0". */
        public String getRecipient() {
            return recipient;
        }

        @Override
        public String toString() {
            return "Notification Class " + notificationInstance + " --> " + recipient;
        }
    }

    /**
     * The recipients in the recipient lists of the device's notification class objects (found in
     * its object-list). A BACnetDestination is: valid days, from time, to time, recipient ([0]
     * device or [1] address), process id, confirmed, transitions.
     * @throws CJException when the device can't be reached or answers with an error
     */
    public static List<AlarmRecipients> getAlarmRecipients(Connection connection, String devid) throws CJException {
        List<AlarmRecipients> recipients = new ArrayList<>();
        for (int objid : ObjectDiscovery.getObjectList(connection, devid)) {
            if (BACnet.getObjidType(objid) != NOTIFICATION_CLASS_TYPE)
                continue;
            int instance = BACnet.getObjidInstance(objid);
            try {
                ASNBuffer b = RPUtility.readProperty(connection, devid, BACnet.intToString(objid), PROP_RECIPIENT_LIST, -1);
                while (b.hasMore()) {
                    b.decodeBitStringAsBoolArray(-1);
                    b.decodeTime(-1);
                    b.decodeTime(-1);
                    if (b.isContext(0)) {
                        int device = b.decodeObjectId(0);
                        String id = "8:" + BACnet.getObjidInstance(device);
                        recipients.add(new AlarmRecipients(id, instance, "device " + id));
                    } else {
                        b.decodeOpen(1);
                        BACnetAddress address = b.decodeAddress(-1);
                        b.decodeClose(1);
                        recipients.add(new AlarmRecipients("", instance, "address " + address));
                    }
                    b.decodeUnsigned(-1);
                    b.decodeBoolean(-1);
                    b.decodeBitStringAsBoolArray(-1);
                }
            } catch (CommException e) {
                throw new CJException("Bad recipient-list in " + BACnet.intToDisplayString(objid) + ": " + e.getMessage(), e);
            }
        }
        return recipients;
    }
}
