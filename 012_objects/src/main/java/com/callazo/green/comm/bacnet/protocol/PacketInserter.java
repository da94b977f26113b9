package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;

/**
 * Puts packets into a stack's network layer as if they had come from the network, to try how the
 * stack takes them.
 */
public class PacketInserter {
    private PacketInserter() {
    }

    /** An I-Am-Router-To-Network for the network from the router with the MAC address. */
    public static void simulateIAMRouter(BACnetNetLayer netLayer, int network, byte[] mac) throws CommException {
        Buffer npdu = new Buffer(8);
        npdu.writeByte(0x01);
        npdu.writeByte(0x80);
        npdu.writeByte(0x01);
        npdu.writeBytesFromLong(network, 2, Buffer.Endian.Big);
        insertPacket(npdu.getData(), netLayer, new BACnetAddress(0, mac));
    }

    /** The NPDU octets (from the version octet on) as received from the source's MAC address. */
    public static void insertPacket(byte[] npdu, BACnetNetLayer netLayer, BACnetAddress source) throws CommException {
        netLayer.receiveNpdu(source.getMacAddress(), new Buffer(npdu, 0, npdu.length));
    }
}
