/*
 * Serves a notification class's priorities, acknowledgement bits and recipient list through
 * encodeProperty and decodeProperty, and maps the same data to and from settings. The nested
 * Destination encodes and decodes one recipient-list entry field by field, in either the device
 * form or the address form. The recipient-list property is these entries back to back, read until
 * the packet runs out. Whole-array priority writes and recipient-list writes decode into a new
 * value before they replace the field, so a value that fails part way leaves the old data in
 * place.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJTimeContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The notification class object (type 15): its class number (the instance), the priorities of
 * to-offnormal, to-fault and to-normal events (an array of three), which transitions need an
 * acknowledgement and the recipient list. Settings: Priority and Ack_Required (three values
 * each, comma separated) and Recipients (device instances, each taken as a recipient on every
 * day at every time for every transition, process 0, unconfirmed).
 */
public class NotificationClassObject extends BACnetObjectEx {
    public static final int PROP_ACK_REQUIRED = 1;
    public static final int PROP_NOTIFICATION_CLASS = 17;
    public static final int PROP_PRIORITY = 86;
    public static final int PROP_RECIPIENT_LIST = 102;

    /** One BACnetDestination. */
    static final class Destination {
        /**
         * One flag per day of the week, all set by default.
         */
        boolean[] validDays = {true, true, true, true, true, true, true};
        /**
         * The default window, 00:00:00.00 to 23:59:59.99, covers the whole day.
         */
        CJTimeContent from = new CJTimeContent(0, 0, 0, 0);
        CJTimeContent to = new CJTimeContent(23, 59, 59, 99);
        int device = -1;          // the recipient device, or -1 for an address
        int network;
        /**
         * Used only in the address form, when device is -1.
         */
        byte[] mac = new byte[0];
        int processId;
        boolean confirmed;
        /**
         * To-offnormal, to-fault and to-normal, all sent by default.
         */
        boolean[] transitions = {true, true, true};

        /**
         * The field order must match decode exactly: days, from, to, recipient, process
         * identifier, confirmed, transitions.
         */
        void encode(BACnetPacket p) throws CommException {
            p.encodeBitString(-1, validDays);
            p.encodeTime(-1, from.toASN(), 4);
            p.encodeTime(-1, to.toASN(), 4);
            // device holds a whole object identifier (see makeObjid in loadProperties), not just
            // an instance.
            if (device >= 0) {
                p.encodeObjectId(0, device);
            } else {
                p.encodeOpen(1);
                p.encodeUnsigned(-1, network);
                p.encodeOctetString(-1, mac, mac.length);
                p.encodeClose(1);
            }
            p.encodeUnsigned(-1, processId);
            p.encodeBoolean(-1, confirmed);
            p.encodeBitString(-1, transitions);
        }

        static Destination decode(BACnetPacket p) throws CommException {
            Destination d = new Destination();
            d.validDays = p.decodeBitString(-1);
            d.from.fromASN(p.decodeTime(-1));
            d.to.fromASN(p.decodeTime(-1));
            // A context tag 0 that is not an opening tag is a device object identifier; anything
            // else must be opening tag 1 with a network number and MAC address.
            if (p.getAsnBuffer().isContext(0) && !p.getAsnBuffer().isOpen(0)) {
                d.device = p.decodeObjectId(0);
            } else {
                p.getAsnBuffer().decodeOpen(1);
                d.network = p.decodeUnsigned(-1);
                d.mac = p.getAsnBuffer().decodeOctetString(-1);
                p.getAsnBuffer().decodeClose(1);
            }
            d.processId = p.decodeUnsigned(-1);
            d.confirmed = p.decodeBoolean(-1);
            d.transitions = p.decodeBitString(-1);
            return d;
        }
    }

    /**
     * Final, so writes and loads change the elements in place. 255 for all three transitions is
     * the default.
     */
    private final int[] priority = {255, 255, 255};
    private boolean[] ackRequired = {false, false, false};
    /**
     * Replaced as a whole on write or load, never edited in place.
     */
    private List<Destination> recipients = new ArrayList<>();

    public NotificationClassObject(int instance) {
        super(15, instance);
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_NOTIFICATION_CLASS, PROP_PRIORITY,
                PROP_ACK_REQUIRED, PROP_RECIPIENT_LIST};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_NOTIFICATION_CLASS:
                checkScalar(propid, index);
                // The class number is the instance and cannot be written.
                p.encodeUnsigned(-1, getInstance());
                break;
            case PROP_PRIORITY:
                // Index 0 is the array length (3), a negative index is the whole array, and 1..3
                // is one element, e.g. index 2 is the to-fault priority.
                if (index == 0) {
                    p.encodeUnsigned(-1, 3);
                } else if (index < 0) {
                    for (int v : priority)
                        p.encodeUnsigned(-1, v);
                } else if (index > 3) {
                    throw invalidArrayIndex();
                } else {
                    p.encodeUnsigned(-1, priority[index - 1]);
                }
                break;
            case PROP_ACK_REQUIRED:
                checkScalar(propid, index);
                p.encodeBitString(-1, ackRequired);
                break;
            case PROP_RECIPIENT_LIST:
                checkScalar(propid, index);
                for (Destination d : recipients)
                    d.encode(p);
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_PRIORITY:
                // All three values are checked into a temporary array first, so a bad second value
                // leaves every priority unchanged.
                if (index < 0) {
                    int[] v = new int[3];
                    for (int i = 0; i < 3; i++)
                        v[i] = checkPriority(p.decodeUnsigned(-1));
                    System.arraycopy(v, 0, this.priority, 0, 3);
                } else if (index == 0 || index > 3) {
                    throw invalidArrayIndex();
                } else {
                    this.priority[index - 1] = checkPriority(p.decodeUnsigned(-1));
                }
                break;
            case PROP_ACK_REQUIRED: {
                checkScalar(propid, index);
                boolean[] bits = p.decodeBitString(-1);
                // Exactly three bits are required, one for each transition.
                if (bits.length != 3)
                    throw valueOutOfRange();
                ackRequired = bits;
                break;
            }
            case PROP_RECIPIENT_LIST: {
                checkScalar(propid, index);
                List<Destination> list = new ArrayList<>();
                // An empty value gives an empty recipient list.
                while (p.hasMore())
                    list.add(Destination.decode(p));
                recipients = list;
                break;
            }
            case PROP_NOTIFICATION_CLASS:
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    /**
     * Priorities must be 0..255; e.g. 256 is refused as out of range.
     */
    private static int checkPriority(int v) throws CommException {
        if (v < 0 || v > 255)
            throw valueOutOfRange();
        return v;
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        String pr = getSetting(props, "Priority", null);
        if (pr != null) {
            String[] parts = pr.split(",");
            // Missing parts keep their current value: "3,5" sets the first two priorities and
            // leaves the third.
            for (int i = 0; i < 3 && i < parts.length; i++)
                priority[i] = Integer.parseInt(parts[i].trim());
        }
        String ack = getSetting(props, "Ack_Required", null);
        if (ack != null)
            ackRequired = ObjectHelper.parseBits(ack, 3);
        String rec = getSetting(props, "Recipients", null);
        if (rec != null) {
            // The setting replaces the whole list. Each non-blank entry is a device instance
            // turned into a default Destination, e.g. "12, ,40" gives two recipients.
            recipients = new ArrayList<>();
            for (String r : rec.split(",")) {
                if (r.trim().isEmpty())
                    continue;
                Destination d = new Destination();
                d.device = BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, Integer.parseInt(r.trim()));
                recipients.add(d);
            }
        }
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        props.setProperty(key("Priority"), priority[0] + "," + priority[1] + "," + priority[2]);
        props.setProperty(key("Ack_Required"), ObjectHelper.formatBits(ackRequired));
        StringBuilder sb = new StringBuilder();
        for (Destination d : recipients) {
            // Address-form recipients have no device instance and are left out of the setting.
            if (d.device < 0)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            // The mask keeps the low 22 bits, the instance number, so the device object identifier
            // for instance 1234 is saved as "1234".
            sb.append(d.device & 0x3FFFFF);
        }
        props.setProperty(key("Recipients"), sb.toString());
    }
}
