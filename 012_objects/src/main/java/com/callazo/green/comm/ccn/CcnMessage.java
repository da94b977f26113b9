package com.callazo.green.comm.ccn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One message between the server's CCN/IP connection and a CCN gateway, in the plain framing
 * this project uses for it (the gateway stand-in uses the same class). On the wire a message is
 * its length (2 bytes) and then:
 * <ul>
 * <li>a request: function, sequence number, bus and element of the device addressed, data;</li>
 * <li>an answer: function | RESPONSE, the request's sequence number, bus, element, status, data.</li>
 * </ul>
 * Numbers in the data are big-endian; texts are written as DataOutputStream.writeUTF does.
 */
public final class CcnMessage {
    /** Reads one block of a table: type (2 bytes), instance, block number. Answer: a block (see CcnBlock). */
    public static final int READ_BLOCK = 1;
    /** Lists the tables of a device. Answer: count (2 bytes), then per table type (2 bytes), instance, name. */
    public static final int TABLE_LIST = 2;
    /** Forces or releases a variable: number (0: by name), name, level, mode (FORCE/AUTO), value (float). */
    public static final int WRITE_VARIABLE = 3;
    /** Sets the clock of every device on the network: the time (8 bytes, ms since 1970). Bus and element are 0. */
    public static final int TIMESYNC = 4;
    /** Gives a device a new address: new bus, new element. */
    public static final int MOVE_DEVICE = 5;
    /** Registers the server with the gateway: the server's element. Answer: the gateway's element. */
    public static final int REGISTER = 6;

    public static final int RESPONSE = 0x80;

    public static final int FORCE = 0;
    public static final int AUTO = 1;

    /** Status of an answer: done. */
    public static final int OK = 0;
    /** Status of an answer: the device answered but refused (no such table, variable or block). */
    public static final int NACK = 1;
    /** Status of an answer: no device answers at the address. */
    public static final int NO_RESPONSE = 2;
    /** Status of an answer: the gateway could not read the request. */
    public static final int BAD_REQUEST = 3;

    private final int function;
    private final int sequence;
    private final int bus;
    private final int element;
    private final int status;
    private final byte[] data;

    public CcnMessage(int function, int sequence, int bus, int element, int status, byte[] data) {
        this.function = function;
        this.sequence = sequence;
        this.bus = bus;
        this.element = element;
        this.status = status;
        this.data = data == null ? new byte[0] : data;
    }

    public int getFunction() {
        return function & ~RESPONSE;
    }

    public boolean isResponse() {
        return (function & RESPONSE) != 0;
    }

    public int getSequence() {
        return sequence;
    }

    public int getBus() {
        return bus;
    }

    public int getElement() {
        return element;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    /** The answer to this request with the status and data given. */
    public CcnMessage answer(int answerStatus, byte[] answerData) {
        return new CcnMessage(function | RESPONSE, sequence, bus, element, answerStatus, answerData);
    }

    /** The data as a stream to read fields from. */
    public DataInputStream dataStream() {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(function);
        body.write(sequence);
        body.write(bus);
        body.write(element);
        if (isResponse())
            body.write(status);
        body.write(data);
        DataOutputStream frame = new DataOutputStream(out);
        frame.writeShort(body.size());
        body.writeTo(frame);
        frame.flush();
    }

    /**
     * The next message of the stream.
     * @throws EOFException when the stream ends before a message
     */
    public static CcnMessage read(InputStream in) throws IOException {
        DataInputStream frame = new DataInputStream(in);
        int length = frame.readUnsignedShort();
        byte[] body = new byte[length];
        frame.readFully(body);
        if (length < 4)
            throw new IOException("CCN message too short: " + length + " bytes");
        boolean response = (body[0] & RESPONSE) != 0;
        int head = response ? 5 : 4;
        if (length < head)
            throw new IOException("CCN answer too short: " + length + " bytes");
        byte[] data = new byte[length - head];
        System.arraycopy(body, head, data, 0, data.length);
        return new CcnMessage(body[0] & 0xFF, body[1] & 0xFF, body[2] & 0xFF, body[3] & 0xFF, response ? body[4] & 0xFF : OK, data);
    }

    /** Builds the data of a message field by field. */
    public static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        public Writer u8(int value) {
            bytes.write(value);
            return this;
        }

        public Writer u16(int value) {
            bytes.write(value >> 8);
            bytes.write(value);
            return this;
        }

        public Writer i64(long value) {
            try {
                out.writeLong(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Writer f32(float value) {
            try {
                out.writeFloat(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** The text; null is written as "". */
        public Writer text(String value) {
            try {
                out.writeUTF(value == null ? "" : value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Writer bytes(byte[] value) {
            bytes.write(value, 0, value.length);
            return this;
        }

        public byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
