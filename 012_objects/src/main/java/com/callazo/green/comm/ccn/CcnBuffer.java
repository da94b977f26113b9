package com.callazo.green.comm.ccn;

/**
 * The bytes of a CCN block as they came over the network.
 */
public class CcnBuffer {
    private final byte[] data;

    public CcnBuffer(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
