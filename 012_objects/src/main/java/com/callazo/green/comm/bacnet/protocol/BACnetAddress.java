package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;

import java.util.Arrays;

/**
 * A BACnet address: network number (0 = the local network) and MAC address on that network.
 */
public class BACnetAddress extends Address {
    private int network;
    private byte[] mac;

    /** The local network's address with no MAC address yet (see setNetwork and setMacAddress). */
    public BACnetAddress() {
        this(0, null);
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setMacAddress(byte[] mac) {
        this.mac = mac == null ? new byte[0] : Arrays.copyOf(mac, mac.length);
    }

    public BACnetAddress(int network, byte[] mac) {
        this.network = network;
        this.mac = mac == null ? new byte[0] : Arrays.copyOf(mac, mac.length);
    }

    /** The broadcast distribution mask of a BBMD table entry; null when the address has none. */
    private byte[] mask;

    /**
     * An address with the broadcast distribution mask of a BBMD table entry (null for none).
     */
    public BACnetAddress(int network, byte[] mac, byte[] mask) {
        this(network, mac);
        this.mask = mask == null ? null : Arrays.copyOf(mask, mask.length);
    }

    /** The broadcast distribution mask, or null. */
    public byte[] getMask() {
        return mask == null ? null : Arrays.copyOf(mask, mask.length);
    }

    public int getNetwork() {
        return network;
    }

    @Override
    public byte[] getMacAddress() {
        return Arrays.copyOf(mac, mac.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetAddress)) return false;
        BACnetAddress that = (BACnetAddress) o;
        return network == that.network && Arrays.equals(mac, that.mac);
    }

    @Override
    public int hashCode() {
        return network * 31 + Arrays.hashCode(mac);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(network).append(':');
        for (byte b : mac)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
