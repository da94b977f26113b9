package com.callazo.green.comm.bacnet.protocol;

/**
 * The peer aborted a transaction (Abort-PDU). The reason is the BACnet abort reason.
 */
public class BACnetAbortException extends BACnetException {
    public static final int ABORT_OTHER = 0;
    public static final int ABORT_BUFFER_OVERFLOW = 1;
    public static final int ABORT_SEGMENTATION_NOT_SUPPORTED = 4;

    public BACnetAbortException(int abortReason, String message) {
        super(abortReason, message);
    }

    public boolean isBufferOverflow() {
        return getReason() == ABORT_BUFFER_OVERFLOW;
    }

    public boolean isSegmentationNotSupported() {
        return getReason() == ABORT_SEGMENTATION_NOT_SUPPORTED;
    }
}
