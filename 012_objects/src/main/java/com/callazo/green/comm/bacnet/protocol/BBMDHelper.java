package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages BBMDs over a BACnet/IP stack with the BVLC messages of Annex J.2: reads and writes a
 * BBMD's broadcast distribution table, registers this station as a foreign device, and reads and
 * deletes foreign device table entries. Each call waits for the BBMD's answer.
 */
public class BBMDHelper {
    private final BACnetProtocol protocol;

    public BBMDHelper(BACnetProtocol protocol) {
        this.protocol = protocol;
    }

    private byte[] request(Address bbmd, int function, byte[] payload) throws CommException {
        return protocol.getNetLayer().bvlcRequest(BACnetNetLayer.fromMac(bbmd.getMacAddress()), function, payload,
                TuningParameter.DOSYNC.getValue());
    }

    /** Throws when the answer is a BVLC-Result with a NAK code. */
    private static void checkResult(byte[] answer, String what) throws CommException {
        if (answer[0] != BACnetNetLayer.BVLC_RESULT || answer.length < 3)
            throw new CommException(what + ": unexpected answer (BVLC function " + answer[0] + ")", 255);
        int code = ((answer[1] & 0xFF) << 8) | (answer[2] & 0xFF);
        if (code != 0)
            throw new CommException(what + " refused (result code 0x" + String.format("%04X", code) + ")", code);
    }

    /**
     * The table entries: each address's 6-octet B/IP MAC and its 4-octet broadcast distribution
     * mask (all ones when it has none).
     */
    public Buffer createEncodedBBMDTable(List<BACnetAddress> addresses) throws CommException {
        Buffer buffer = new Buffer(addresses.size() * 10);
        for (BACnetAddress address : addresses) {
            byte[] mac = address.getMacAddress();
            if (mac.length != 6)
                throw new CommException("Not a BACnet/IP address: " + address, 255);
            buffer.writeBytes(mac);
            byte[] mask = address.getMask();
            buffer.writeBytes(mask == null ? new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF} : mask, 0, 4);
        }
        return buffer;
    }

    /** Replaces the BBMD's table with the encoded entries (an empty buffer clears it). */
    public void writeBBMDTableToAddress(Address bbmd, Buffer table) throws CommException {
        checkResult(request(bbmd, BACnetNetLayer.BVLC_WRITE_BDT, table.getData()), "Write-Broadcast-Distribution-Table");
    }

    /**
     * The BBMD's table as addresses with their masks; null when the station keeps no table (it
     * refuses the read).
     */
    public List<BACnetAddress> readBBMDTable(Address bbmd) throws CommException {
        byte[] answer = request(bbmd, BACnetNetLayer.BVLC_READ_BDT, new byte[0]);
        if (answer[0] == BACnetNetLayer.BVLC_RESULT)
            return null;
        if (answer[0] != BACnetNetLayer.BVLC_READ_BDT_ACK)
            throw new CommException("Read-Broadcast-Distribution-Table: unexpected answer (BVLC function " + answer[0] + ")", 255);
        Buffer in = new Buffer(answer, 1, answer.length - 1);
        List<BACnetAddress> table = new ArrayList<BACnetAddress>();
        while (in.remaining() >= 10)
            table.add(new BACnetAddress(0, in.readBytes(6), in.readBytes(4)));
        return table;
    }

    /** Registers this station with the BBMD as a foreign device for the time to live (seconds). */
    public void registerAsForeignDevice(Address bbmd, int timeToLive) throws CommException {
        if (timeToLive < 0 || timeToLive > 0xFFFF)
            throw new CommException("Time to live out of range: " + timeToLive, 255);
        checkResult(request(bbmd, BACnetNetLayer.BVLC_REGISTER_FOREIGN_DEVICE,
                new byte[]{(byte) (timeToLive >> 8), (byte) timeToLive}), "Register-Foreign-Device");
    }

    /** Deletes this station's entry from the BBMD's foreign device table. */
    public void deleteForeignDevice(Address bbmd) throws CommException {
        checkResult(request(bbmd, BACnetNetLayer.BVLC_DELETE_FDT_ENTRY, protocol.getNetLayer().getLocalMac()),
                "Delete-Foreign-Device-Table-Entry");
    }

    /**
     * The foreign devices registered with the BBMD; null when the station keeps no table (it
     * refuses the read).
     */
    public List<BACnetAddress> readForeignDeviceTable(Address bbmd) throws CommException {
        byte[] answer = request(bbmd, BACnetNetLayer.BVLC_READ_FDT, new byte[0]);
        if (answer[0] == BACnetNetLayer.BVLC_RESULT)
            return null;
        if (answer[0] != BACnetNetLayer.BVLC_READ_FDT_ACK)
            throw new CommException("Read-Foreign-Device-Table: unexpected answer (BVLC function " + answer[0] + ")", 255);
        Buffer in = new Buffer(answer, 1, answer.length - 1);
        List<BACnetAddress> table = new ArrayList<BACnetAddress>();
        while (in.remaining() >= 10) {
            table.add(new BACnetAddress(0, in.readBytes(6)));
            in.skip(4); // time to live and time remaining
        }
        return table;
    }
}
