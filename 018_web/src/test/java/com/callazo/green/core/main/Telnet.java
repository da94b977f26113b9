package com.callazo.green.core.main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The telnet command line for the tests: the login, lines sent and the text read up to a marker. */
class Telnet {
    /** Connects to the command line's port, which its daemon opens on its own thread as the core starts. */
    static Socket connect(InetAddress address, int port) throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                return new Socket(address, port);
            } catch (ConnectException e) {
                if (tries == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Logs the operator in and reads up to the first prompt. */
    static void login(InputStream in, OutputStream out, String user, String password) throws IOException {
        readUntil(in, "login: ");
        send(out, user + "\r\n");
        readUntil(in, "Password: ");
        send(out, password + "\r\n");
        readUntil(in, "]# ");
    }

    /** Sends the command line and reads its answer up to the next prompt. */
    static String command(InputStream in, OutputStream out, String line) throws IOException {
        send(out, line + "\r\n");
        return readUntil(in, "]# ");
    }

    static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The text up to and with the marker, telnet commands left out. */
    static String readUntil(InputStream in, String marker) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(marker)) {
            int b = in.read();
            if (b == -1)
                throw new IOException("connection ended before \"" + marker + "\": " + text);
            if (b == 255) {
                in.read();
                in.read();
                continue;
            }
            text.append((char) b);
        }
        return text.toString();
    }
}
