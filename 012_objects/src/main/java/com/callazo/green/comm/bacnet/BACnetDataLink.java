package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

/**
 * The BACnet/IP data link of a stack: sends a packet built with its own NPDU header in the BVLC
 * frame the packet names.
 */
public class BACnetDataLink {
    private final BACnetNetLayer netLayer;

    public BACnetDataLink(BACnetNetLayer netLayer) {
        this.netLayer = netLayer;
    }

    /** This station's address: the local network and its own MAC (IP address and port). */
    public BACnetAddress getAddress() {
        return new BACnetAddress(0, netLayer.getLocalMac());
    }

    public void send(BACnetPacket p) throws CommException {
        Buffer npdu = new Buffer(64);
        npdu.writeBytes(p.getHeader());
        npdu.writeBytes(p.getBuffer().getData());
        BACnetAddress dest = p.getDLDestinationAddress();
        netLayer.sendNpdu(dest == null || dest.getNetwork() == BACnetNetLayer.GLOBAL_NETWORK ? null : dest, p.getBVLCType(), npdu.getData());
    }
}
