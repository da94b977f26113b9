package com.callazo.green.comm.bacnet.protocol;

/**
 * An object name bound to its object identifier and to the device holding it (from I-Have).
 */
public class BACnetObjectBinding {
    private final int devID;
    private final int objID;
    private final String name;

    public BACnetObjectBinding(int devID, int objID, String name) {
        this.devID = devID;
        this.objID = objID;
        this.name = name;
    }

    public int getDevID() {
        return devID;
    }

    public int getObjID() {
        return objID;
    }

    public String getName() {
        return name;
    }
}
