package com.callazo.green.comm.bacnet.protocol;

/**
 * The peer aborted a transaction (Abort-PDU). The reason is the BACnet abort reason.
 */
public class BACnetAbortException extends BACnetException {
    /** A BACnet abort reason, by its number (getValue). */
    public static final class Reason {
        private final int value;

        private Reason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final Reason ABORT_OTHER = new Reason(0);
    public static final Reason ABORT_BUFFER_OVERFLOW = new Reason(1);
    public static final Reason ABORT_SEGMENTATION_NOT_SUPPORTED = new Reason(4);

    public BACnetAbortException(int abortReason, String message) {
        super(abortReason, message);
    }

    public boolean isBufferOverflow() {
        return getReason() == ABORT_BUFFER_OVERFLOW.getValue();
    }

    public boolean isSegmentationNotSupported() {
        return getReason() == ABORT_SEGMENTATION_NOT_SUPPORTED.getValue();
    }
}
