package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;

/**
 * Addresses one object of one device (ids in their text form) and carries a buffer: the value to
 * write, or after a read the value read.
 */
public class BACnetContainer {
    private final String devid;
    private final String objid;
    private volatile Buffer buffer;

    public BACnetContainer(String devid, String objid) {
        this.devid = devid;
        this.objid = objid;
    }

    public String getDevid() {
        return devid;
    }

    public String getObjid() {
        return objid;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
    }
}
