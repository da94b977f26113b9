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

    /** The text form that containers carry object identifiers in. */
    public static String intToString(int value) {
        return Integer.toUnsignedString(value);
    }

    public static int stringToInt(String text) {
        return Integer.parseUnsignedInt(text.trim());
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
