package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

/**
 * BACnet requests made through a client service and waited for.
 */
public class BACnetServiceUtility {
    private BACnetServiceUtility() {
    }

    /** A stream read of a file: after the read its buffer holds the octets read. */
    public static class StreamContainer extends BACnetFileContainer {
        public StreamContainer(String devid, String objid, int offset, int size) {
            super(devid, objid, offset, size);
        }
    }

    /**
     * Reads size octets (-1: to the end) from the offset of the device's file object with
     * AtomicReadFile, waiting at most the wait time.
     * @throws CJException when the request fails or is not done in time
     */
    public static StreamContainer readAtomicStreamFile(Service service, TuningParameter waitTime, String devid, String objid, int offset, int size)
            throws CJException {
        StreamContainer container = new StreamContainer(devid, objid, offset, size);
        service.doSyncRequest(new BACnetServiceRequest(BACnetServiceRequest.ATOMIC_READ_FILE, 20, container, null), waitTime);
        return container;
    }
}
