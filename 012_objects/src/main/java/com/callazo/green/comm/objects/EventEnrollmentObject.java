/*
 * Serves an event enrollment object whose configuration can be read, partly written over BACnet,
 * and kept in settings, while its event state and acknowledged transitions are constants.
 * encodeProperty answers the seven properties this class owns and hands any other to the base
 * class. decodeProperty takes notify type, reference, event enable and notification class, with
 * range checks on the first and third. It refuses event type, which only the Event_Type setting
 * can change. loadProperties and saveProperties share the same five setting keys.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;

import java.util.Properties;

/**
 * The event enrollment object (type 9): which property it watches, its event type, notify type,
 * enabled transitions and notification class. Its event state stays normal and every
 * transition counts as acknowledged. Settings: Event_Type, Notify_Type, Notification_Class,
 * Event_Enable (three true/false values: to-offnormal, to-fault, to-normal) and
 * Object_Property_Reference ("type:instance/property").
 */
public class EventEnrollmentObject extends BACnetObjectEx {
    public static final int PROP_ACKED_TRANSITIONS = 0;
    public static final int PROP_NOTIFICATION_CLASS = 17;
    public static final int PROP_EVENT_ENABLE = 35;
    public static final int PROP_EVENT_STATE = 36;
    public static final int PROP_EVENT_TYPE = 37;
    public static final int PROP_NOTIFY_TYPE = 72;
    public static final int PROP_OBJECT_PROPERTY_REFERENCE = 78;

    /**
     * These defaults hold until loadProperties finds a setting; notification class starts at 0.
     */
    private int eventType = 5; // out-of-range
    private int notifyType; // alarm
    private int notificationClass;
    /**
     * One flag each for to-offnormal, to-fault and to-normal, in that order; decodeProperty
     * rejects any bit string of another length.
     */
    private boolean[] eventEnable = {true, true, true};
    private PropertyReference reference;

    public EventEnrollmentObject(int instance) {
        super(9, instance);
        // Until configured, the object watches property 85 of object type 0, instance 1, with
        // index -1.
        reference = new PropertyReference(com.callazo.green.comm.bacnet.protocol.BACnet.makeObjid(0, 1), 85, -1);
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_EVENT_TYPE, PROP_NOTIFY_TYPE,
                PROP_OBJECT_PROPERTY_REFERENCE, PROP_EVENT_STATE, PROP_EVENT_ENABLE, PROP_ACKED_TRANSITIONS, PROP_NOTIFICATION_CLASS};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_EVENT_TYPE:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, eventType);
                break;
            case PROP_NOTIFY_TYPE:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, notifyType);
                break;
            case PROP_OBJECT_PROPERTY_REFERENCE:
                checkScalar(propid, index);
                reference.encode(p);
                break;
            case PROP_EVENT_STATE:
                checkScalar(propid, index);
                // Always reported as 0 (normal), whatever the watched value does; nothing here
                // evaluates the reference.
                p.encodeEnumerated(-1, 0);
                break;
            case PROP_EVENT_ENABLE:
                checkScalar(propid, index);
                p.encodeBitString(-1, eventEnable);
                break;
            case PROP_ACKED_TRANSITIONS:
                checkScalar(propid, index);
                // All three transitions are always reported as acknowledged.
                p.encodeBitString(-1, new boolean[]{true, true, true});
                break;
            case PROP_NOTIFICATION_CLASS:
                checkScalar(propid, index);
                p.encodeUnsigned(-1, notificationClass);
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_NOTIFY_TYPE: {
                checkScalar(propid, index);
                int v = p.decodeEnumerated(-1);
                // A value above 2, such as 3, is rejected and the old notify type stays.
                if (v > 2)
                    throw valueOutOfRange();
                notifyType = v;
                break;
            }
            case PROP_OBJECT_PROPERTY_REFERENCE:
                checkScalar(propid, index);
                reference = PropertyReference.decode(p);
                break;
            case PROP_EVENT_ENABLE: {
                checkScalar(propid, index);
                boolean[] bits = p.decodeBitString(-1);
                // A bit string of any length other than three is refused, so eventEnable keeps its
                // three-flag shape.
                if (bits.length != 3)
                    throw valueOutOfRange();
                eventEnable = bits;
                break;
            }
            case PROP_NOTIFICATION_CLASS:
                checkScalar(propid, index);
                notificationClass = p.decodeUnsigned(-1);
                break;
            case PROP_EVENT_TYPE:
            case PROP_EVENT_STATE:
            case PROP_ACKED_TRANSITIONS:
                // Event type changes only through the Event_Type setting; event state and
                // acknowledged transitions are constants and cannot be written.
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        // Each numeric setting defaults to the current value, so a missing key keeps it. Text that
        // is not an integer makes Integer.parseInt throw NumberFormatException.
        eventType = Integer.parseInt(getSetting(props, "Event_Type", Integer.toString(eventType)));
        notifyType = Integer.parseInt(getSetting(props, "Notify_Type", Integer.toString(notifyType)));
        notificationClass = Integer.parseInt(getSetting(props, "Notification_Class", Integer.toString(notificationClass)));
        String enable = getSetting(props, "Event_Enable", null);
        // Event enable and the reference are replaced only when their settings are present.
        if (enable != null)
            eventEnable = ObjectHelper.parseBits(enable, 3);
        String ref = getSetting(props, "Object_Property_Reference", null);
        if (ref != null)
            reference = PropertyReference.parse(ref);
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        props.setProperty(key("Event_Type"), Integer.toString(eventType));
        props.setProperty(key("Notify_Type"), Integer.toString(notifyType));
        props.setProperty(key("Notification_Class"), Integer.toString(notificationClass));
        props.setProperty(key("Event_Enable"), ObjectHelper.formatBits(eventEnable));
        // All five settings are written, defaults included, so every key exists for the next load.
        props.setProperty(key("Object_Property_Reference"), reference.toString());
    }
}
