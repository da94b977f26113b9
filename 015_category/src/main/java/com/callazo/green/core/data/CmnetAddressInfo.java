package com.callazo.green.core.data;

/**
 * The CMnet address of a device: its bus and its element on that bus (see CoreHWDevice.getSGMP).
 */
public class CmnetAddressInfo {
    public int bus;
    public int element;

    @Override
    public String toString() {
        return bus + ":" + element;
    }
}
