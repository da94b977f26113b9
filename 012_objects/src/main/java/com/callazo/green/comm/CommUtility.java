package com.callazo.green.comm;

/**
 * BACnet object identifier helpers: 10 bits of object type above 22 bits of instance.
 */
public class CommUtility {
    /** The instance number that stands for "any instance". */
    public static final int WILDCARD_INSTANCE = 4194303;

    private CommUtility() {
    }

    public static int makeObjid(short type, int instance) {
        return ((type & 0x3FF) << 22) | (instance & 0x3FFFFF);
    }

    public static boolean isWildCardInstance(int instance) {
        return instance == WILDCARD_INSTANCE;
    }
}
