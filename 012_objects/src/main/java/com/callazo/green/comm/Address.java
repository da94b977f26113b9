package com.callazo.green.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

/**
 * A station's address on a field network, known by its MAC address.
 */
public abstract class Address {
    public abstract byte[] getMacAddress();

    /**
     * The MAC address written the way the media writes it (for BACnet/IP "1.2.3.4", with ":port"
     * when the port is not 47808); the plain form (toString()) when the MAC does not fit the media.
     */
    public String toString(MediaType type) {
        try {
            return CJCommUtility.createMacAddressString(getMacAddress(), type, 47808);
        } catch (CJException e) {
            return toString();
        }
    }
}
