package com.callazo.green.core.process;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The terminal of a telnet connection. The server echoes and sends characters one at a time
 * (WILL ECHO, WILL SUPPRESS-GO-AHEAD); telnet commands in the input are taken out, an interrupt
 * (IP) becomes CTRL-C, and the end of a line (CR LF or CR NUL) reaches the line discipline as
 * CR LF. Bytes are characters of ISO-8859-1 both ways.
 */
public class CoreTelnetTty {
    static final int IAC = 255;
    static final int DONT = 254;
    static final int DO = 253;
    static final int WONT = 252;
    static final int WILL = 251;
    static final int SB = 250;
    static final int IP = 244;
    static final int SE = 240;
    static final int OPT_ECHO = 1;
    static final int OPT_SUPPRESS_GO_AHEAD = 3;

    private final Socket socket;
    private final CoreBufferedReader reader;
    private final CoreWriter writer;
    private final CoreTerminalLineDiscipline lineDiscipline;

    public CoreTelnetTty(Socket socket) throws IOException {
        this.socket = socket;
        OutputStream rawOut = socket.getOutputStream();
        rawOut.write(new byte[] {(byte) IAC, (byte) WILL, OPT_ECHO, (byte) IAC, (byte) WILL, OPT_SUPPRESS_GO_AHEAD});
        rawOut.flush();
        String name = "tty:" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        writer = new CoreWriter(new OutputStreamWriter(new IacDoubler(rawOut), StandardCharsets.ISO_8859_1), name, CoreWriter.Type.TTY);
        CoreReader ttyIn = new CoreReader(new TelnetInput(socket.getInputStream()), name);
        lineDiscipline = new CoreTerminalLineDiscipline(ttyIn, writer);
        reader = new CoreBufferedReader(ttyIn, name);
        reader.setLineDiscipline(lineDiscipline);
    }

    /** The input, read through the terminal's line discipline. */
    public CoreBufferedReader getReader() {
        return reader;
    }

    public CoreWriter getWriter() {
        return writer;
    }

    /** The address the connection comes from. */
    public String getRemoteAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    /** Ends the connection. */
    public void close() {
        writer.flush();
        try {
            socket.close();
        } catch (IOException e) {
            // the connection is gone either way
        }
    }

    /** Doubles a data byte 255 so the client does not take it for a telnet command. */
    private static class IacDoubler extends FilterOutputStream {
        IacDoubler(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            if ((b & 0xff) == IAC)
                out.write(IAC);
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++)
                write(b[i]);
        }
    }

    /** The client's data bytes with the telnet commands taken out. */
    private static class TelnetInput extends Reader {
        private final InputStream in;
        private int pending = -1;

        TelnetInput(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (pending != -1) {
                int ch = pending;
                pending = -1;
                return ch;
            }
            while (true) {
                int b = in.read();
                if (b == -1)
                    return -1;
                if (b == IAC) {
                    int command = in.read();
                    if (command == -1)
                        return -1;
                    if (command == IAC)
                        return IAC;
                    if (command == IP)
                        return 3;
                    if (command == WILL || command == WONT || command == DO || command == DONT) {
                        if (in.read() == -1)
                            return -1;
                    } else if (command == SB) {
                        // skip the subnegotiation up to IAC SE
                        int prev = 0;
                        while (true) {
                            int c = in.read();
                            if (c == -1)
                                return -1;
                            if (prev == IAC && c == SE)
                                break;
                            prev = (prev == IAC && c == IAC) ? 0 : c;
                        }
                    }
                    continue;
                }
                if (b == '\r') {
                    int next = in.read();
                    if (next != '\n' && next != 0 && next != -1)
                        pending = next;
                    else if (next != -1)
                        pending = '\n';
                    return '\r';
                }
                return b;
            }
        }

        @Override
        public int read(char[] buf, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            int ch = read();
            if (ch == -1)
                return -1;
            buf[off] = (char) ch;
            return 1;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
