package com.callazo.green.comm;

/**
 * A ring of octets: received octets are added at the write end and read from the read end, in
 * the order they came; a full ring takes no more.
 */
public class RingBuffer {
    private final byte[] ring;
    private int read;
    private int count;

    public RingBuffer(int capacity) {
        ring = new byte[capacity];
    }

    /**
     * Adds the first len octets.
     * @throws IllegalStateException when they don't fit
     */
    public synchronized void add(byte[] bytes, int len) {
        if (len > ring.length - count)
            throw new IllegalStateException("Ring buffer full: " + count + " of " + ring.length + " octets used, " + len + " more");
        for (int i = 0; i < len; i++)
            ring[(read + count + i) % ring.length] = bytes[i];
        count += len;
    }

    /** How many octets can be read. */
    public synchronized int available() {
        return count;
    }

    /**
     * Passes over octets without reading them.
     * @throws IllegalStateException when there are fewer
     */
    public synchronized void advanceReadLocation(int octets) {
        if (octets > count)
            throw new IllegalStateException("Only " + count + " octets in the ring buffer, " + octets + " to pass");
        read = (read + octets) % ring.length;
        count -= octets;
    }

    /**
     * Reads one octet (0 to 255).
     * @throws IllegalStateException when the ring is empty
     */
    public synchronized int read() {
        if (count == 0)
            throw new IllegalStateException("Ring buffer empty");
        int b = ring[read] & 0xFF;
        advanceReadLocation(1);
        return b;
    }
}
