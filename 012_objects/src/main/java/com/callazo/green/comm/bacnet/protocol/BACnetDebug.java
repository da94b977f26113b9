/*
 * Turns BACnet values into text for messages and consoles, and parses property names and hex
 * octets back into values. Every method is static and reads only constant tables indexed by the
 * standard numbers, so the methods can be called in any order from any thread. tsValues walks an
 * ASNBuffer tag by tag and uses tsObjid for object identifiers; tsPropid and fsPropName share
 * PROPERTY_NAMES plus a separate case for property-list; the event helpers share one lookup,
 * named.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

/**
 * Text forms of BACnet values, for messages and consoles.
 */
public class BACnetDebug {
    /**
     * The class has no instances; everything is reached through its static methods.
     */
    private BACnetDebug() {
    }

    /** An object identifier as "short type name:instance", e.g. "AV:1"; unknown types by number. */
    public static String tsObjid(int objid) {
        // A type with no BACnetObjectsSupported entry is written as its number. The instance is
        // the low 22 bits of the identifier, so low bits of 0x000001 give ":1".
        BACnetObjectsSupported type = BACnetObjectsSupported.forType(BACnet.getObjidType(objid));
        return (type != null ? type.getShortName() : Integer.toString(BACnet.getObjidType(objid)))
                + ":" + (objid & 0x3FFFFF);
    }

    /**
     * The application-tagged values left in the buffer as text, separated by ", "; the rest,
     * from the first context tag on, in hex.
     */
    public static String tsValues(ASNBuffer b) {
        StringBuilder sb = new StringBuilder();
        try {
            while (b.hasMore()) {
                // The next tag is looked at first, so a context tag can end the loop before
                // anything is decoded.
                b.peekTag();
                // What a context-tagged value means depends on the service that carries it, so it
                // and everything after it go to the hex dump below.
                if (b.isContextTag())
                    break;
                if (sb.length() > 0)
                    sb.append(", ");
                // Each case decodes exactly one value, which moves the buffer on to the next tag.
                // Tag types not listed fall to the default case: they are decoded as an octet
                // string and written as two upper-case hex digits per octet.
                switch (b.getTagType()) {
                    case ASNBuffer.TAG_NULL: b.decodeNull(-1); sb.append("null"); break;
                    case ASNBuffer.TAG_BOOLEAN: sb.append(b.decodeBoolean(-1)); break;
                    case ASNBuffer.TAG_UNSIGNED: sb.append(b.decodeUnsignedAsLong(-1)); break;
                    case ASNBuffer.TAG_SIGNED: sb.append(b.decodeInteger(-1)); break;
                    case ASNBuffer.TAG_REAL: sb.append(b.decodeReal(-1)); break;
                    case ASNBuffer.TAG_DOUBLE: sb.append(b.decodeDouble(-1)); break;
                    case ASNBuffer.TAG_CHARACTER_STRING: sb.append(b.decodeCharacterString(-1)); break;
                    case ASNBuffer.TAG_ENUMERATED: sb.append(b.decodeEnumerated(-1)); break;
                    case ASNBuffer.TAG_OBJECT_ID: sb.append(tsObjid(b.decodeObjectId(-1))); break;
                    // Dates and times are appended in the text form of CJDateContent and
                    // CJTimeContent, filled from the decoded ASN value.
                    case ASNBuffer.TAG_DATE: {
                        CJDateContent d = new CJDateContent();
                        d.fromASN(b.decodeDate(-1));
                        sb.append(d);
                        break;
                    }
                    case ASNBuffer.TAG_TIME: {
                        CJTimeContent t = new CJTimeContent();
                        t.fromASN(b.decodeTime(-1));
                        sb.append(t);
                        break;
                    }
                    case ASNBuffer.TAG_BIT_STRING:
                        // Each bit becomes one character, in order, so bits true, false, true give
                        // "101".
                        for (boolean bit : b.decodeBitStringAsBoolArray(-1))
                            sb.append(bit ? '1' : '0');
                        break;
                    default:
                        for (byte x : b.decodeOctetString(-1))
                            sb.append(String.format("%02X", x & 0xFF));
                }
            }
            // Whatever is left after a context tag is copied into a new ASNBuffer and appended in
            // that buffer's text form. A ", " goes first only when some values were already
            // written.
            if (b.hasMore())
                sb.append(sb.length() > 0 ? ", " : "").append(new ASNBuffer(b.readBytes(b.remaining())));
        } catch (CommException e) {
            // A decoding failure keeps the text built so far and ends it with " ?". The buffer is
            // left wherever the failed decode stopped.
            sb.append(" ?");
        }
        return sb.toString();
    }

    /** The standard property identifiers 0 to 211 by name (null where the standard has none). */
    private static final String[] PROPERTY_NAMES = {
            "acked-transitions", "ack-required", "action", "action-text", "active-text", "active-vt-sessions", "alarm-value", "alarm-values",
            "all", "all-writes-successful", "apdu-segment-timeout", "apdu-timeout", "application-software-version", "archive", "bias", "change-of-state-count",
            "change-of-state-time", "notification-class", null, "controlled-variable-reference", "controlled-variable-units", "controlled-variable-value", "cov-increment", "date-list",
            "daylight-savings-status", "deadband", "derivative-constant", "derivative-constant-units", "description", "description-of-halt", "device-address-binding", "device-type",
            "effective-period", "elapsed-active-time", "error-limit", "event-enable", "event-state", "event-type", "exception-schedule", "fault-values",
            "feedback-value", "file-access-method", "file-size", "file-type", "firmware-revision", "high-limit", "inactive-text", "in-process",
            "instance-of", "integral-constant", "integral-constant-units", null, "limit-enable", "list-of-group-members", "list-of-object-property-references", "list-of-session-keys",
            "local-date", "local-time", "location", "low-limit", "manipulated-variable-reference", "maximum-output", "max-apdu-length-accepted", "max-info-frames",
            "max-master", "max-pres-value", "minimum-off-time", "minimum-on-time", "minimum-output", "min-pres-value", "model-name", "modification-date",
            "notify-type", "number-of-apdu-retries", "number-of-states", "object-identifier", "object-list", "object-name", "object-property-reference", "object-type",
            "optional", "out-of-service", "output-units", "event-parameters", "polarity", "present-value", "priority", "priority-array",
            "priority-for-writing", "process-identifier", "program-change", "program-location", "program-state", "proportional-constant", "proportional-constant-units", null,
            "protocol-object-types-supported", "protocol-services-supported", "protocol-version", "read-only", "reason-for-halt", null, "recipient-list", "reliability",
            "relinquish-default", "required", "resolution", "segmentation-supported", "setpoint", "setpoint-reference", "state-text", "status-flags",
            "system-status", "time-delay", "time-of-active-time-reset", "time-of-state-count-reset", "time-synchronization-recipients", "units", "update-interval", "utc-offset",
            "vendor-identifier", "vendor-name", "vt-classes-supported", "weekly-schedule", "attempted-samples", "average-value", "buffer-size", "client-cov-increment",
            "cov-resubscription-interval", null, "event-time-stamps", "log-buffer", "log-device-object-property", "enable", "log-interval", "maximum-value",
            "minimum-value", "notification-threshold", null, "protocol-revision", "records-since-notification", "record-count", "start-time", "stop-time",
            "stop-when-full", "total-record-count", "valid-samples", "window-interval", "window-samples", "maximum-value-timestamp", "minimum-value-timestamp", "variance-value",
            "active-cov-subscriptions", "backup-failure-timeout", "configuration-files", "database-revision", "direct-reading", "last-restore-time", "maintenance-required", "member-of",
            "mode", "operation-expected", "setting", "silenced", "tracking-value", "zone-members", "life-safety-alarm-values", "max-segments-accepted",
            "profile-name", "auto-slave-discovery", "manual-slave-address-binding", "slave-address-binding", "slave-proxy-enable", "last-notify-record", "schedule-default", "accepted-modes",
            "adjust-value", "count", "count-before-change", "count-change-time", "cov-period", "input-reference", "limit-monitoring-interval", "logging-object",
            "logging-record", "prescale", "pulse-rate", "scale", "scale-factor", "update-time", "value-before-change", "value-set",
            "value-change-time", "align-intervals", null, "interval-offset", "last-restart-reason", "logging-type", null, null,
            null, null, "restart-notification-recipients", "time-of-device-restart", "time-synchronization-interval", "trigger", "utc-time-synchronization-recipients", "node-subtype",
            "node-type", "structured-object-list", "subordinate-annotations", "subordinate-list"};
    /**
     * Property-list, 371, lies beyond the end of the table, so tsPropid and fsPropName check for
     * it separately.
     */
    private static final int PROP_PROPERTY_LIST = 371;

    /** The standard confirmed services 0 to 29 by name. */
    private static final String[] CONFIRMED_SERVICE_NAMES = {
            "acknowledgeAlarm", "confirmedCOVNotification", "confirmedEventNotification", "getAlarmSummary", "getEnrollmentSummary",
            "subscribeCOV", "atomicReadFile", "atomicWriteFile", "addListElement", "removeListElement", "createObject", "deleteObject",
            "readProperty", "readPropertyConditional", "readPropertyMultiple", "writeProperty", "writePropertyMultiple",
            "deviceCommunicationControl", "confirmedPrivateTransfer", "confirmedTextMessage", "reinitializeDevice", "vtOpen", "vtClose",
            "vtData", "authenticate", "requestKey", "readRange", "lifeSafetyOperation", "subscribeCOVProperty", "getEventInformation"};

    /** A confirmed service choice's standard name, or its number as text. */
    public static String tsConfServiceChoice(int choice) {
        // Only the low octet of the choice is used, so 0x10C becomes 12, "readProperty". Choices
        // 30 to 255 come back as digits.
        int c = choice & 0xFF;
        return c < CONFIRMED_SERVICE_NAMES.length ? CONFIRMED_SERVICE_NAMES[c] : String.valueOf(c);
    }

    /** A property identifier's standard name, or its number as text. */
    public static String tsPropid(int propid) {
        // Gaps in the table, such as 18, fall through to the number, while 85 gives
        // "present-value".
        if (propid >= 0 && propid < PROPERTY_NAMES.length && PROPERTY_NAMES[propid] != null)
            return PROPERTY_NAMES[propid];
        if (propid == PROP_PROPERTY_LIST)
            return "property-list";
        return Integer.toString(propid);
    }

    /**
     * The short is sign-extended, so (short) 0x8000 becomes -32768 and is returned as "-32768".
     */
    public static String tsPropid(short propid) {
        return tsPropid((int) propid);
    }

    /** A property identifier from its standard name ("present-value", "present_value") or number; -1 when it is neither. */
    public static int fsPropName(String name) {
        // The name is trimmed, lower-cased and its underscores become hyphens, so "Present_Value"
        // matches "present-value" and gives 85. Digits are tried first, so "85" also gives 85, and
        // a parsed number is returned without a range check.
        String n = name.trim().toLowerCase().replace('_', '-');
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            // The first matching index wins. Null entries never match, because equals on a String
            // returns false for null.
            for (int i = 0; i < PROPERTY_NAMES.length; i++)
                if (n.equals(PROPERTY_NAMES[i]))
                    return i;
            return n.equals("property-list") ? PROP_PROPERTY_LIST : -1;
        }
    }

    /** Octets from hex text, with or without spaces between them ("09 01 1C"). */
    public static byte[] fsDataArray(String hex) {
        // All whitespace is removed and the text is read two hex digits at a time, so "09 01 1C"
        // gives 0x09, 0x01, 0x1C. With an odd count of digits, length / 2 rounds down and the last
        // digit is ignored. A pair that is not hex makes Integer.parseInt throw
        // NumberFormatException.
        String h = hex.replaceAll("\\s", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String named(String[] names, int value) {
        // A value that is negative or past the end of the array is returned as its number in text.
        return value >= 0 && value < names.length ? names[value] : Integer.toString(value);
    }

    public static String tsEventState(int state) {
        // The state number is the index into the names, so 2 gives "offnormal" and 9 gives "9".
        return named(new String[]{"normal", "fault", "offnormal", "high-limit", "low-limit", "life-safety-alarm"}, state);
    }

    public static String tsEventType(int type) {
        return named(new String[]{"change-of-bitstring", "change-of-state", "change-of-value", "command-failure",
                "floating-limit", "out-of-range", "complex-event-type", null, "change-of-life-safety", "extended",
                "buffer-ready", "unsigned-range"}, type);
    }

    public static String tsNotifyType(int type) {
        return named(new String[]{"alarm", "event", "ack-notification"}, type);
    }

    /** Event transition bits (the octets of the bit string) as the transitions set, e.g. "to-offnormal,to-normal". */
    public static String tsTransitionBits(byte[] bits) {
        // The three flags are the three most significant bits of the first octet: 0x80 is
        // to-offnormal, 0x40 is to-fault and 0x20 is to-normal. An octet of 0xA0 therefore gives
        // "to-offnormal,to-normal". Octets after the first are ignored.
        String[] names = {"to-offnormal", "to-fault", "to-normal"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++)
            if (bits.length > 0 && (bits[0] & (0x80 >> i)) != 0)
                sb.append(sb.length() > 0 ? "," : "").append(names[i]);
        // An empty array, or a first octet with none of the three bits set, gives "none".
        return sb.length() == 0 ? "none" : sb.toString();
    }
}
