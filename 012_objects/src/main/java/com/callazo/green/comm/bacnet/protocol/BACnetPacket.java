package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

import java.util.Arrays;

/**
 * A received BACnet message: where it came from, its service and its service data. A server
 * also writes the data of an answer into a packet: the encode and decode calls work on its
 * buffer (tag -1 is the application tag, 0 and up a context tag, as in {@link ASNBuffer}).
 */
public class BACnetPacket {
    private final BACnetAddress source;
    private int serviceChoice;
    private ASNBuffer asnBuffer;

    /** The NPDU header (version, control, ...) of a network layer message built here. */
    private final com.callazo.green.comm.Buffer header = new com.callazo.green.comm.Buffer(8);
    private BACnetAddress dlDestination;
    private byte bvlcType = 0x0A;

    /** A packet to build a network layer message in: header octets, then its data (getBuffer). */
    public BACnetPacket() {
        this(null, 0, new ASNBuffer(32));
    }

    public void writeHeaderByte(byte b) {
        header.writeByte(b & 0xFF);
    }

    public byte[] getHeader() {
        return header.getData();
    }

    /** Where the data link sends it; network 0xFFFF (or no MAC) for a broadcast. */
    public void setDLDestinationAddress(BACnetAddress address) {
        dlDestination = address;
    }

    public BACnetAddress getDLDestinationAddress() {
        return dlDestination;
    }

    /** The BVLC function it goes in (0x0A original unicast, 0x0B original broadcast). */
    public void setBVLCType(byte type) {
        bvlcType = type;
    }

    public byte getBVLCType() {
        return bvlcType;
    }

    /** The data after the header. */
    public ASNBuffer getBuffer() {
        return asnBuffer;
    }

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

    /* ---------------------------------------------------------------- server side */

    public void setServiceChoice(int serviceChoice) {
        this.serviceChoice = serviceChoice;
    }

    /** Puts a new buffer in place of the packet's data. */
    public void setBuffer(ASNBuffer buffer) {
        this.asnBuffer = buffer;
    }

    /** Empties the buffer, so encoding starts again at its beginning. */
    public void resetWritePointers() {
        asnBuffer.reset();
    }

    public void encodeOpen(int ctx) {
        asnBuffer.encodeOpen(ctx);
    }

    public void encodeClose(int ctx) {
        asnBuffer.encodeClose(ctx);
    }

    public void encodeNull(int ctx) {
        asnBuffer.encodeNull(ctx);
    }

    public void encodeBoolean(int ctx, boolean value) {
        asnBuffer.encodeBoolean(ctx, value);
    }

    public void encodeUnsigned(int ctx, int value) {
        asnBuffer.encodeUnsigned(ctx, value);
    }

    public void encodeEnumerated(int ctx, int value) {
        asnBuffer.encodeEnumerated(ctx, value);
    }

    public void encodeInteger(int ctx, int value) {
        asnBuffer.encodeInteger(ctx, value);
    }

    public void encodeReal(int ctx, float value) {
        asnBuffer.encodeReal(ctx, value);
    }

    public void encodeCharacterString(int ctx, String value, byte encoding) throws CommException {
        asnBuffer.encodeCharacterString(ctx, value, encoding);
    }

    public void encodeOctetString(int ctx, byte[] value, int len) {
        asnBuffer.encodeOctetString(ctx, value, len);
    }

    public void encodeBitString(int ctx, boolean[] bits) {
        asnBuffer.encodeBitString(ctx, bits);
    }

    public void encodeDate(int ctx, byte[] date, int len) {
        asnBuffer.encodeDate(ctx, date, len);
    }

    public void encodeTime(int ctx, byte[] time, int len) {
        asnBuffer.encodeTime(ctx, time, len);
    }

    public void encodeObjectId(int ctx, int objid) {
        asnBuffer.encodeObjectId(ctx, objid);
    }

    /** Writes already encoded bytes as they are. */
    public void encodeRaw(byte[] encoded) {
        asnBuffer.writeBytes(encoded);
    }

    public boolean decodeBoolean(int ctx) throws CommException {
        return asnBuffer.decodeBoolean(ctx);
    }

    public int decodeUnsigned(int ctx) throws CommException {
        return asnBuffer.decodeUnsigned(ctx);
    }

    public int decodeEnumerated(int ctx) throws CommException {
        return asnBuffer.decodeEnumerated(ctx);
    }

    public int decodeInteger(int ctx) throws CommException {
        return asnBuffer.decodeInteger(ctx);
    }

    public float decodeReal(int ctx) throws CommException {
        return asnBuffer.decodeReal(ctx);
    }

    public String decodeCharacterString(int ctx) throws CommException {
        return asnBuffer.decodeCharacterString(ctx);
    }

    public boolean[] decodeBitString(int ctx) throws CommException {
        return asnBuffer.decodeBitStringAsBoolArray(ctx);
    }

    public byte[] decodeDate(int ctx) throws CommException {
        return asnBuffer.decodeDate(ctx);
    }

    public byte[] decodeTime(int ctx) throws CommException {
        return asnBuffer.decodeTime(ctx);
    }

    public int decodeObjectId(int ctx) throws CommException {
        return asnBuffer.decodeObjectId(ctx);
    }

    /** True when the next value is an application-tagged null. */
    public boolean isNull() throws CommException {
        if (!asnBuffer.hasMore())
            return false;
        asnBuffer.peekTag();
        return !asnBuffer.isContextTag() && asnBuffer.getTagType() == ASNBuffer.TAG_NULL;
    }

    /** The application tag number of the next value, or -1 for a context tag. */
    public int peekApplicationTag() throws CommException {
        asnBuffer.peekTag();
        return asnBuffer.isContextTag() ? -1 : asnBuffer.getTagType();
    }

    /** Reads the next value, constructed ones whole, and gives back its encoded bytes. */
    public byte[] decodeRaw() throws CommException {
        int start = asnBuffer.getReadPosition();
        asnBuffer.skipValue();
        return Arrays.copyOfRange(asnBuffer.getData(), start, asnBuffer.getReadPosition());
    }
}
