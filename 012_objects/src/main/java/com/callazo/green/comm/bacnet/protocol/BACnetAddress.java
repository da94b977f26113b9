package com.callazo.green.comm.bacnet.protocol;

import java.util.Arrays;

/**
 * A BACnet address: network number (0 = the local network) and MAC address on that network.
 */
public class BACnetAddress {
    private final int network;
    private final byte[] mac;

    public BACnetAddress(int network, byte[] mac) {
        this.network = network;
        this.mac = mac == null ? new byte[0] : Arrays.copyOf(mac, mac.length);
    }

    public int getNetwork() {
        return network;
    }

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
