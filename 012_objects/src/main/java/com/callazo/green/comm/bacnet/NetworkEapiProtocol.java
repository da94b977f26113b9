package com.callazo.green.comm.bacnet;

import com.callazo.green.common.NumericConstant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The protocol on a device module's access port (its serial port for first-time setup), in the
 * plain framing this project uses for it (the serial device stand-in uses the same class):
 * <ul>
 * <li>a request is STX, the command, the length of its data (one byte) and the data;</li>
 * <li>an answer is ACK or NAK, the command it answers, the length of its data and the data (for
 * a NAK the reason as text).</li>
 * </ul>
 * The first request on an opened port is LINE with the port's settings: baud rate (4 bytes),
 * data bits, stop bits and parity; a module whose own line settings differ cannot read anything
 * sent to it and stays silent. Addresses are 4 bytes, the UDP port 2 bytes, texts US-ASCII.
 */
public final class NetworkEapiProtocol {
    public static final NumericConstant STOPBITS_1 = new NumericConstant("1", 1);
    public static final NumericConstant STOPBITS_2 = new NumericConstant("2", 2);
    public static final NumericConstant STOPBITS_1_5 = new NumericConstant("1.5", 3);
    public static final NumericConstant PARITY_NONE = new NumericConstant("none", 0);
    public static final NumericConstant PARITY_ODD = new NumericConstant("odd", 1);
    public static final NumericConstant PARITY_EVEN = new NumericConstant("even", 2);

    public static final int STX = 0x02;
    public static final int ACK = 0xE0;
    public static final int NAK = 0xE1;

    public static final int LINE = 0x60;
    public static final int GET_IP = 0x61;
    public static final int GET_SUBNET = 0x62;
    public static final int GET_UDP_PORT = 0x63;
    public static final int GET_GATEWAY = 0x64;
    public static final int SET_IP = 0x65;
    public static final int SET_SUBNET = 0x66;
    public static final int SET_UDP_PORT = 0x67;
    public static final int SET_GATEWAY = 0x68;
    public static final int MODSTAT = 0x69;
    public static final int RESET = 0x6A;
    public static final int DELETE_IP = 0x6B;
    public static final int DELETE_SUBNET = 0x6C;
    public static final int DELETE_UDP_PORT = 0x6D;
    public static final int DELETE_GATEWAY = 0x6E;
    /** A CMnet command as text (e.g. "[010HD=]"); the answer is the module's text. */
    public static final int CMNET = 0x6F;
    /** The module status of a module on the CMnet behind the device: the module number (one byte). */
    public static final int CMNET_MODSTAT = 0x70;

    private NetworkEapiProtocol() {
    }

    /** One request or answer: its start (STX, ACK or NAK), command and data. */
    public static final class Frame {
        public final int start;
        public final int command;
        public final byte[] data;

        public Frame(int start, int command, byte[] data) {
            this.start = start;
            this.command = command;
            this.data = data == null ? new byte[0] : data;
        }

        public void write(OutputStream out) throws IOException {
            if (data.length > 255)
                throw new IOException("Frame data longer than 255 bytes");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(start);
            bytes.write(command);
            bytes.write(data.length);
            bytes.write(data);
            bytes.writeTo(out);
            out.flush();
        }

        /** @throws java.io.EOFException when the stream ends before a whole frame */
        public static Frame read(InputStream in) throws IOException {
            DataInputStream data = new DataInputStream(in);
            int start = data.readUnsignedByte();
            int command = data.readUnsignedByte();
            byte[] body = new byte[data.readUnsignedByte()];
            data.readFully(body);
            return new Frame(start, command, body);
        }

        /** The data as text. */
        public String text() {
            return new String(data, java.nio.charset.StandardCharsets.US_ASCII);
        }
    }
}
