package com.callazo.green.comm.bacnet.protocol;

/**
 * The peer rejected a request (Reject-PDU). The reason is the BACnet reject reason.
 */
public class BACnetRejectException extends BACnetException {
    /** Reject reasons (the standard's BACnetRejectReason) by their number. */
    public enum RejectReason {
        UNRECOGNIZED_SERVICE(9);

        private final int value;

        RejectReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The peer does not carry out the service. */
    public static final RejectReason REJECT_UNRECOGNIZED_SERVICE = RejectReason.UNRECOGNIZED_SERVICE;

    public BACnetRejectException(int rejectReason, String message) {
        super(rejectReason, message);
    }
}
