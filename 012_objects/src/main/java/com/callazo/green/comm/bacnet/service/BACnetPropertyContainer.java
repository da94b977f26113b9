package com.callazo.green.comm.bacnet.service;

/**
 * One property of one object: property id, array index (-1 for none) and write priority (-1 for
 * none).
 */
public class BACnetPropertyContainer extends BACnetContainer {
    private final int propid;
    private volatile int index;
    private final int priority;

    public BACnetPropertyContainer(String devid, String objid, int propid, int index, int priority) {
        super(devid, objid);
        this.propid = propid;
        this.index = index;
        this.priority = priority;
    }

    public int getPropid() {
        return propid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPriority() {
        return priority;
    }
}
