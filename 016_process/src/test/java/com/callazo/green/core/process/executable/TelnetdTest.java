/*
 * Tests the telnet daemon over a loopback socket: login, a shell session with line history and
 * broadcast messages, and a wrong password that is refused and written to the audit file. Setup
 * runs once for the class. It adds operator alice if she is missing, picks a free port, sets
 * telnet.port and starts the daemon. Helpers connect with retries, send ISO-8859-1 bytes and read
 * up to a marker while dropping telnet command bytes.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelnetdTest {
    private static int port;

    @BeforeAll
    static void startTelnetd() throws Exception {
        ShellFixture.start();
        // Adds alice only when there are no operators or no alice, so a second start in the same
        // JVM doesn't add her again.
        if (!Operator.hasOperators() || !exists("alice"))
            Operator.addOperator("alice", "Alice", "secret".toCharArray(), "*");
        // A server socket on port 0 gets a free port from the system. It is closed at the end of
        // the try block so the daemon can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        CJProduct.setProperty("telnet.port", String.valueOf(port));
        Telnetd.createTelnetd();
        assertTrue(Telnetd.isTelnetAvailable());
    }

    /**
     * Any exception from getOperator counts as the login not existing.
     */
    private static boolean exists(String login) {
        try {
            Operator.getOperator(login);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void logsInAndRunsAShellSession() throws Exception {
        try (Socket socket = connect()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            readUntil(in, "login: ");
            send(out, "alice\r\n");
            readUntil(in, "Password: ");
            send(out, "secret\r\n");
            // The prompt ends with "]# " and contains the operator's name.
            String prompt = readUntil(in, "]# ");
            assertTrue(prompt.contains("[alice@"), prompt);
            send(out, "help\r\n");
            String help = readUntil(in, "]# ");
            assertTrue(help.contains("gsh "), help);
            // the up key brings back the last line
            send(out, "\u001b[A\r\n");
            assertTrue(readUntil(in, "]# ").contains("help "));
            // a message broadcast to all users shows on the terminal
            assertEquals(0, ShellFixture.gsh("notify hello telnet", "").status);
            readUntil(in, "Message from Root: hello telnet \r\n");
            send(out, "exit\r\n");
            // the daemon ends the connection once the login has ended
            assertEquals(-1, readToEnd(in));
        }
    }

    @Test
    void wrongPasswordIsRefusedAndAudited() throws Exception {
        try (Socket socket = connect()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            readUntil(in, "login: ");
            send(out, "alice\r\n");
            readUntil(in, "Password: ");
            send(out, "wrong\r\n");
            String answer = readUntil(in, "login: ");
            assertTrue(answer.contains("Login incorrect."), answer);
            // The password must not be echoed back to the terminal.
            assertTrue(!answer.contains("wrong"), "password echoed: " + answer);
        }
        // The audit file is read after the socket is closed.
        String audit = new String(Files.readAllBytes(AuditLog.getAuditFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(audit.contains("Login failed for \"alice\""), audit);
    }

    private static Socket connect() throws Exception {
        // Retries every 100 ms for up to 10 seconds, then rethrows the last IOException.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                // Reads that wait longer than 10 seconds throw, so a missing marker fails the test
                // instead of hanging it.
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The text up to and with the marker, telnet commands left out. */
    private static String readUntil(InputStream in, String marker) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(marker)) {
            int b = in.read();
            if (b == -1)
                throw new IOException("connection ended before \"" + marker + "\": " + text);
            // Byte 255 starts a telnet command. It and the next two bytes are dropped, which
            // covers three-byte commands such as option negotiation.
            if (b == 255) {
                in.read();
                in.read();
                continue;
            }
            // Each byte becomes the char of the same value, which is how ISO-8859-1 decodes.
            text.append((char) b);
        }
        return text.toString();
    }

    /**
     * Reads and discards bytes until end of stream, then returns -1.
     */
    private static int readToEnd(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            // skip what the shell still writes
        }
        return b;
    }
}
