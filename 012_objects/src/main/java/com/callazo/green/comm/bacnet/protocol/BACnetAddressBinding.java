package com.callazo.green.comm.bacnet.protocol;

/**
 * A device object identifier bound to the address the device answers at. The id may be replaced
 * once a placeholder binding learns the real device.
 */
public class BACnetAddressBinding {
    private volatile int devid;
    private final BACnetAddress address;

    public BACnetAddressBinding(int devid, BACnetAddress address) {
        this.devid = devid;
        this.address = address;
    }

    public int getDevid() {
        return devid;
    }

    public void setDevid(int devid) {
        this.devid = devid;
    }

    public BACnetAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return BACnet.intToDisplayString(devid) + "@" + address;
    }
}
