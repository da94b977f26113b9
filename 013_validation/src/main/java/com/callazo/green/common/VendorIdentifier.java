package com.callazo.green.common;

import com.callazo.green.common.foundation.permissions.VendorId;

/**
 * The channels (vendors) a product and its libraries are sold through.
 */
public enum VendorIdentifier {
    alc,
    carrier,
    oem;

    /**
     * @return the channel of that vendor id (matched ignoring case), or null for a vendor that is
     *         none of these channels.
     */
    public static VendorIdentifier convert(VendorId vendorId) {
        for (VendorIdentifier vendorIdentifier : values()) {
            if (vendorIdentifier.name().equalsIgnoreCase(vendorId.getId()))
                return vendorIdentifier;
        }
        return null;
    }
}
