package com.callazo.green.core.data;

/**
 * The CMnet address of a device: its bus and its element on that bus (see CoreHWDevice.getSGMP);
 * and of a program in it, as site, gateway (the bus), module (the element) and program number
 * (see CoreNode.getSGMP).
 */
public class CmnetAddressInfo {
    public int bus;
    public int element;
    public int site;
    public int gateway;
    public int module;
    public int program;

    @Override
    public String toString() {
        return bus + ":" + element;
    }
}
