package com.callazo.green.comm.bacnet.protocol;

/**
 * A received BACnet message: where it came from, its service and its service data.
 */
public class BACnetPacket {
    private final BACnetAddress source;
    private final int serviceChoice;
    private final ASNBuffer asnBuffer;

    public BACnetPacket(BACnetAddress source, int serviceChoice, ASNBuffer asnBuffer) {
        this.source = source;
        this.serviceChoice = serviceChoice;
        this.asnBuffer = asnBuffer;
    }

    public BACnetAddress getSource() {
        return source;
    }

    public int getServiceChoice() {
        return serviceChoice;
    }

    /** The service data, read position at the data the service carries. */
    public ASNBuffer getAsnBuffer() {
        return asnBuffer;
    }

    public boolean hasMore() {
        return asnBuffer.hasMore();
    }
}
