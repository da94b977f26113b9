package com.callazo.green.comm.bacnet.protocol;

/**
 * BACnet constants and object identifier helpers. An object identifier holds the object type in
 * its top 10 bits and the instance in the low 22 bits; instance 4194303 is the wildcard.
 */
public class BACnet {
    public static final int WILDCARD_INSTANCE = 4194303;
    public static final int DEVICE_OBJECT_TYPE = 8;
    /** BACnet/IP UDP port. */
    public static final int DEFAULT_PORT = 0xBAC0;

    /**
     * Maximum APDU length accepted, by its code in confirmed requests and in the device's
     * max-apdu-length-accepted setting (clause 20.1.2.5): 0 = 50 octets .. 5 = 1476 octets.
     */
    public static final int[] maxResponseTranslationArray = {50, 128, 206, 480, 1024, 1476};

    private BACnet() {
    }

    public static int makeObjid(int type, int instance) {
        return ((type & 0x3FF) << 22) | (instance & 0x3FFFFF);
    }

    /** The instance of an object identifier, or -1 when it is the wildcard instance. */
    public static int getObjidInstance(int objid) {
        int instance = objid & 0x3FFFFF;
        return instance == WILDCARD_INSTANCE ? -1 : instance;
    }

    public static int getObjidType(int objid) {
        return (objid >>> 22) & 0x3FF;
    }

    /** The object type of an object identifier in its text form (see stringToInt). */
    public static int getObjidType(String objid) {
        return getObjidType(stringToInt(objid));
    }

    /** The text form that containers carry object identifiers in. */
    public static String intToString(int value) {
        return Integer.toUnsignedString(value);
    }

    /**
     * The number of the text form; "type:instance" (the type as number or short name, "DEV:12",
     * "8:12", instance -1 for the wildcard) gives the object identifier, -1 when the type is not known
     * or the instance is no number (a name typed where an id may stand, as the web UI's "go" does).
     */
    public static int stringToInt(String text) {
        String t = text.trim();
        int colon = t.indexOf(':');
        if (colon < 0) {
            try {
                return Integer.parseUnsignedInt(t);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        int type = objectTypeStringToInt(t.substring(0, colon));
        int instance;
        try {
            instance = Integer.parseInt(t.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        if (type < 0)
            return -1;
        return makeObjid(type, instance);
    }

    /** An object type's short name ("AV" for 2, see BACnetObjectsSupported), or its number as text. */
    public static String objectTypeIntToString(int type) {
        for (BACnetObjectsSupported o : BACnetObjectsSupported.values())
            if (o.getObjectType() == type)
                return o.getShortName();
        return Integer.toString(type);
    }

    /** The object type of its number or short name ("AV", "FILE"); -1 when it is neither. */
    public static int objectTypeStringToInt(String text) {
        String t = text.trim();
        try {
            int type = Integer.parseInt(t);
            return type >= 0 && type <= 1023 ? type : -1;
        } catch (NumberFormatException e) {
            for (BACnetObjectsSupported o : BACnetObjectsSupported.values())
                if (o.getShortName().equalsIgnoreCase(t) || o.name().equalsIgnoreCase(t))
                    return o.getObjectType();
            return -1;
        }
    }

    /**
     * The MAC address written the media's way ("192.168.1.5:47808" for BACnet/IP, a number for
     * MS/TP, hex otherwise) as octets.
     */
    public static byte[] parseMacAddressString(String text, com.callazo.green.common.comm.MediaType type) throws com.callazo.green.common.CJException {
        return com.callazo.green.common.comm.CJCommUtility.parseMacAddressString(text, type, DEFAULT_PORT);
    }

    /** "type:instance", for messages. */
    public static String intToDisplayString(int objid) {
        return getObjidType(objid) + ":" + (objid & 0x3FFFFF);
    }

    /** The elements of a followed by those of b. */
    public static short[] concatArrays(short[] a, short[] b) {
        short[] c = new short[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
