package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.RingBuffer;

/**
 * A frame of BACnet's point-to-point (PTP) data link, read from a ring of received octets whose
 * preamble (X'55' X'FF') has been passed: frame type, data length (two octets, most significant
 * first), header CRC, then the data and, when there is data, its two CRC octets.
 */
public class PTPPacket {
    private static final String[] FRAME_TYPES = {
            "Heartbeat XOFF", "Heartbeat XON", "Data 0", "Data 1", "Data Ack 0 XOFF", "Data Ack 1 XOFF", "Data Ack 0 XON",
            "Data Ack 1 XON", "Data Nak 0 XOFF", "Data Nak 1 XOFF", "Data Nak 0 XON", "Data Nak 1 XON", "Connect Request",
            "Connect Response", "Disconnect Request", "Disconnect Response"};

    private final int frameType;
    private final int length;
    private byte[] data = new byte[0];

    private PTPPacket(int frameType, int length) {
        this.frameType = frameType;
        this.length = length;
    }

    /**
     * Reads a frame's header.
     * @throws IllegalStateException when the ring holds less
     */
    public static PTPPacket loadPacketHeader(RingBuffer ring) {
        int frameType = ring.read();
        int length = ring.read() << 8 | ring.read();
        ring.read(); // header CRC
        return new PTPPacket(frameType, length);
    }

    /**
     * Reads the frame's data, and its CRC when the ring holds it.
     * @throws IllegalStateException when the ring holds less data than the header announced
     */
    public void loadPacketData(RingBuffer ring) {
        data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) ring.read();
        if (length > 0 && ring.available() >= 2)
            ring.advanceReadLocation(2); // data CRC
    }

    /** The frame type's name (X'14' and X'15' are test request and response). */
    public String getFrameTypeAsString() {
        if (frameType < FRAME_TYPES.length)
            return FRAME_TYPES[frameType];
        if (frameType == 0x14)
            return "Test Request";
        if (frameType == 0x15)
            return "Test Response";
        return "Unknown frame type " + frameType;
    }

    /** The frame's data (a network layer message for the data frames). */
    public ASNBuffer getAsnBuffer() {
        return new ASNBuffer(data);
    }
}
