package com.callazo.green.comm.bacnet.protocol;

/**
 * The peer rejected a request (Reject-PDU). The reason is the BACnet reject reason.
 */
public class BACnetRejectException extends BACnetException {
    public BACnetRejectException(int rejectReason, String message) {
        super(rejectReason, message);
    }
}
