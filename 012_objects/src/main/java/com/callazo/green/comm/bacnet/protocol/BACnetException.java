package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * A BACnet request was answered with an error, reject or abort. The reason code tells which; see
 * {@link BACnetErrorException} for how error reasons are built.
 */
public class BACnetException extends CommException {
    private final int reason;

    public BACnetException(int reason, String message) {
        super(message, 255);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
