/*
 * Serves one loopback TCP connection at a time as a module's serial line, reading
 * NetworkEapiProtocol frames and skipping any that do not start with STX. Nothing is answered
 * until a LINE frame brings seven bytes equal to the configured settings: a big-endian four-byte
 * baud rate, then data bits, stop bits and parity. A later LINE frame that does not match silences
 * the line again. SET and DELETE commands change only the pending IP settings, which the GET
 * commands return. RESET copies the pending settings into the active ones that MODSTAT reports and
 * adds one to the reset count. A request whose handling throws is answered with a NAK that gives
 * the reason.
 */
package com.callazo.stubs.serialdevice;

import com.callazo.green.comm.bacnet.NetworkEapiProtocol;
import com.callazo.green.comm.bacnet.NetworkEapiProtocol.Frame;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stands in for a device module's serial access port, the port a technician uses for the
 * module's first-time setup. The server's serial port setting (serial.port.&lt;name&gt;) points at
 * the loopback TCP port this listens on; the bytes are those the module would get on its line
 * (the framing of com.callazo.green.comm.bacnet.NetworkEapiProtocol). Its line settings, its IP
 * settings and the status reports of the modules behind it come from a properties file:
 * baud, databits, stopbits (1, 2 or 3 for 1.5), parity (0 none, 1 odd, 2 even), name, ip, subnet,
 * udp, gateway, and cmnet.module.&lt;number&gt; (a status report). A client whose line settings differ
 * is not understood: nothing it sends is answered. IP settings that are set take effect at the
 * next reset, and the module status shows those in effect.
 */
public class SerialDeviceStandIn {
    private final Properties data = new Properties();
    private final String[] line;
    private String ip, subnet, udp, gateway;
    private String activeIp, activeSubnet, activeUdp, activeGateway;
    private int resets;
    private final ServerSocket server;
    private volatile boolean running;

    /** @param port the TCP port on loopback (0: any free one) */
    public SerialDeviceStandIn(int port, File dataFile) throws IOException {
        try (InputStream in = Files.newInputStream(dataFile.toPath())) {
            data.load(in);
        }
        line = new String[] {data.getProperty("baud", "38400"), data.getProperty("databits", "8"),
                data.getProperty("stopbits", "1"), data.getProperty("parity", "0")};
        activeIp = ip = data.getProperty("ip", "");
        activeSubnet = subnet = data.getProperty("subnet", "");
        activeUdp = udp = data.getProperty("udp", "");
        activeGateway = gateway = data.getProperty("gateway", "");
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        running = true;
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    serve(server.accept());
                } catch (IOException e) {
                    if (running)
                        System.err.println("serial device stand-in: " + e);
                }
            }
        }, "serial device");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** One line connection at a time, as a serial port has. */
    private void serve(Socket client) {
        try (Socket s = client) {
            boolean understood = false;
            while (running) {
                Frame request;
                try {
                    request = Frame.read(s.getInputStream());
                } catch (EOFException e) {
                    return;
                }
                if (request.start != NetworkEapiProtocol.STX)
                    continue;
                if (request.command == NetworkEapiProtocol.LINE) {
                    understood = matchesLine(request.data);
                    continue;
                }
                if (!understood)
                    continue;
                Frame answer;
                try {
                    answer = answer(request);
                } catch (IOException | RuntimeException e) {
                    answer = nak(request.command, "bad request: " + e.getMessage());
                }
                answer.write(s.getOutputStream());
            }
        } catch (IOException e) {
            // the line was dropped
        }
    }

    private boolean matchesLine(byte[] d) {
        if (d.length != 7)
            return false;
        int baud = ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
        return String.valueOf(baud).equals(line[0].trim()) && String.valueOf(d[4]).equals(line[1].trim())
                && String.valueOf(d[5]).equals(line[2].trim()) && String.valueOf(d[6]).equals(line[3].trim());
    }

    private static Frame ack(int command, byte[] data) {
        return new Frame(NetworkEapiProtocol.ACK, command, data);
    }

    private static Frame nak(int command, String reason) {
        return new Frame(NetworkEapiProtocol.NAK, command, reason.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] bytes(String address) throws IOException {
        return address.isEmpty() ? new byte[0] : InetAddress.getByName(address).getAddress();
    }

    private static String text(byte[] address) throws IOException {
        if (address.length != 4)
            throw new IOException("no address");
        return InetAddress.getByAddress(address).getHostAddress();
    }

    private synchronized Frame answer(Frame request) throws IOException {
        int c = request.command;
        switch (c) {
            case NetworkEapiProtocol.GET_IP:
                return ack(c, bytes(ip));
            case NetworkEapiProtocol.GET_SUBNET:
                return ack(c, bytes(subnet));
            case NetworkEapiProtocol.GET_GATEWAY:
                return ack(c, bytes(gateway));
            case NetworkEapiProtocol.GET_UDP_PORT:
                return ack(c, udp.isEmpty() ? new byte[0] : new byte[] {(byte) (Integer.parseInt(udp) >> 8), (byte) Integer.parseInt(udp)});
            case NetworkEapiProtocol.SET_IP:
                ip = text(request.data);
                return ack(c, null);
            case NetworkEapiProtocol.SET_SUBNET:
                subnet = text(request.data);
                return ack(c, null);
            case NetworkEapiProtocol.SET_GATEWAY:
                gateway = text(request.data);
                return ack(c, null);
            case NetworkEapiProtocol.SET_UDP_PORT:
                if (request.data.length != 2)
                    return nak(c, "UDP port needs 2 bytes");
                udp = String.valueOf(((request.data[0] & 0xFF) << 8) | (request.data[1] & 0xFF));
                return ack(c, null);
            case NetworkEapiProtocol.DELETE_IP:
                ip = "";
                return ack(c, null);
            case NetworkEapiProtocol.DELETE_SUBNET:
                subnet = "";
                return ack(c, null);
            case NetworkEapiProtocol.DELETE_GATEWAY:
                gateway = "";
                return ack(c, null);
            case NetworkEapiProtocol.DELETE_UDP_PORT:
                udp = "";
                return ack(c, null);
            case NetworkEapiProtocol.RESET:
                resets++;
                activeIp = ip;
                activeSubnet = subnet;
                activeUdp = udp;
                activeGateway = gateway;
                return ack(c, null);
            case NetworkEapiProtocol.MODSTAT:
                return ack(c, ("Module " + data.getProperty("name", "") + "\r\nResets: " + resets + "\r\nIP address: "
                        + shown(activeIp) + " port " + shown(activeUdp) + "\r\nSubnet mask: " + shown(activeSubnet)
                        + "\r\nDefault gateway: " + shown(activeGateway)).getBytes(StandardCharsets.US_ASCII));
            case NetworkEapiProtocol.CMNET_MODSTAT: {
                int module = request.data.length > 0 ? request.data[0] & 0xFF : 0;
                String report = data.getProperty("cmnet.module." + module);
                return report == null ? nak(c, "no module " + module + " on CMnet") : ack(c, report.getBytes(StandardCharsets.US_ASCII));
            }
            case NetworkEapiProtocol.CMNET:
                return nak(c, "CMnet command not understood: " + request.text());
            default:
                return nak(c, "unknown command " + Integer.toHexString(c));
        }
    }

    private static String shown(String value) {
        return value.isEmpty() ? "not set" : value;
    }
}
