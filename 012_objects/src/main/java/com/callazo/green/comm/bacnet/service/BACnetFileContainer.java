package com.callazo.green.comm.bacnet.service;

/**
 * A stream access to a file object of a device: the octets from offset on, size of them (-1 for
 * the rest of the file). After a read the buffer holds the octets read; for a write it holds the
 * octets to write.
 */
public class BACnetFileContainer extends BACnetContainer {
    private final int offset;
    private final int size;
    private int concurrencySettings = 1;

    public BACnetFileContainer(String devid, String objid, int offset, int size) {
        super(devid, objid);
        this.offset = offset;
        this.size = size;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    /** How many requests for the file may be under way at once (1: one after another). */
    public void setConcurrencySettings(int concurrencySettings) {
        this.concurrencySettings = Math.max(1, concurrencySettings);
    }

    public int getConcurrencySettings() {
        return concurrencySettings;
    }
}
