package com.callazo.green.comm;

/**
 * What a path to a device takes: the largest APDU both ends accept and whether both segment.
 */
public class DeviceInfo {
    private final int devid;
    private final int maxAPDU;
    private final boolean segmentationSupported;

    public DeviceInfo(int devid, int maxAPDU, boolean segmentationSupported) {
        this.devid = devid;
        this.maxAPDU = maxAPDU;
        this.segmentationSupported = segmentationSupported;
    }

    public int getDevid() {
        return devid;
    }

    public int getMaxAPDU() {
        return maxAPDU;
    }

    public boolean isSegmentationSupported() {
        return segmentationSupported;
    }
}
