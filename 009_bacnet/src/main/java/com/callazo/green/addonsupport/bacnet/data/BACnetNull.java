package com.callazo.green.addonsupport.bacnet.data;

/**
 * The BACnet NULL value, for example to relinquish a commanded value.
 */
public final class BACnetNull implements BACnetAny {
    public static final BACnetNull instance = new BACnetNull();

    private BACnetNull() {
    }

    @Override
    public String toString() {
        return "BACnetNull";
    }
}
