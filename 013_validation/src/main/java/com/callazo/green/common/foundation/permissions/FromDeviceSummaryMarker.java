package com.callazo.green.common.foundation.permissions;

/**
 * The permissions summary a device carries in its index file: the driver vendor channels of the
 * device and the markers of the programs on it (see Manager.getEncryptedStringFromDeviceSummaryMarker).
 */
public class FromDeviceSummaryMarker {
    private final SupportedVendors supportedDriverVendors;
    private final Marker[] markers;

    public FromDeviceSummaryMarker(SupportedVendors supportedDriverVendors, Marker[] markers) {
        this.supportedDriverVendors = supportedDriverVendors;
        this.markers = markers;
    }

    public SupportedVendors getSupportedDriverVendors() {
        return supportedDriverVendors;
    }

    public Marker[] getMarkers() {
        return markers;
    }
}
