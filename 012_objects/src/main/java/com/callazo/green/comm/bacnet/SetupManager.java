package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJProduct;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The first-time setup of a device module through its access port (see NetworkEapiProtocol):
 * reading and setting its IP address, subnet mask, UDP port and default gateway, its module
 * status, a reset, and CMnet commands to the modules behind it. The server reaches a serial port
 * through the loopback socket the setting serial.port.&lt;port name&gt; names (host:port), so a
 * port name such as COM1 stands for that socket.
 */
public class SetupManager {
    static final String PORT_SETTING = "serial.port.";

    private Socket socket;
    private String portName;
    private int timeout = 2000;

    public SetupManager() {
    }

    /** How long an answer is waited for, in ms. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The names of the ports the settings name, sorted. */
    public List<String> getAllComPorts() {
        List<String> ports = new ArrayList<String>();
        for (String name : CJProduct.getProperties().stringPropertyNames()) {
            if (name.startsWith(PORT_SETTING) && name.length() > PORT_SETTING.length())
                ports.add(name.substring(PORT_SETTING.length()));
        }
        Collections.sort(ports);
        return ports;
    }

    /**
     * Opens the port with its line settings (an open port is closed first).
     * @param stopBits a NetworkEapiProtocol STOPBITS value
     * @param parity a NetworkEapiProtocol PARITY value
     * @throws SetupException when there is no such port or it cannot be opened
     */
    public synchronized void initializeSerialPort(String name, int baudRate, int dataBits, int stopBits, int parity)
            throws SetupException {
        closeSerialPort();
        String address = CJProduct.getProperties().getProperty(PORT_SETTING + name, "").trim();
        if (address.isEmpty())
            throw new SetupException("No serial port " + name + "; the ports are " + getAllComPorts());
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), timeout);
            s.setSoTimeout(timeout);
            new NetworkEapiProtocol.Frame(NetworkEapiProtocol.STX, NetworkEapiProtocol.LINE, new byte[] {
                    (byte) (baudRate >> 24), (byte) (baudRate >> 16), (byte) (baudRate >> 8), (byte) baudRate,
                    (byte) dataBits, (byte) stopBits, (byte) parity}).write(s.getOutputStream());
        } catch (IOException | RuntimeException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new SetupException("Serial port " + name + " (" + address + ") cannot be opened: " + e.getMessage(), e);
        }
        socket = s;
        portName = name;
    }

    public synchronized void closeSerialPort() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Sends a request and waits for the module's ACK. @throws SetupException on NAK, silence or a port failure */
    private synchronized NetworkEapiProtocol.Frame request(int command, byte[] data) throws SetupException {
        if (socket == null)
            throw new SetupException("No serial port is open; use initport first");
        NetworkEapiProtocol.Frame answer;
        try {
            new NetworkEapiProtocol.Frame(NetworkEapiProtocol.STX, command, data).write(socket.getOutputStream());
            answer = NetworkEapiProtocol.Frame.read(socket.getInputStream());
        } catch (SocketTimeoutException e) {
            throw new SetupException("The module on " + portName + " does not answer; check the port settings");
        } catch (EOFException e) {
            closeSerialPort();
            throw new SetupException("Serial port " + portName + " was closed by the other end");
        } catch (IOException e) {
            closeSerialPort();
            throw new SetupException("Serial port " + portName + " failed: " + e.getMessage(), e);
        }
        if (answer.start == NetworkEapiProtocol.NAK)
            throw new SetupException("The module refused: " + answer.text());
        if (answer.start != NetworkEapiProtocol.ACK || answer.command != command)
            throw new SetupException("The module sent no answer to command " + Integer.toHexString(command) + ": " + hex(answer));
        return answer;
    }

    /** An answer as its bytes in hex, e.g. "&lt;e0 6a&gt;" (the data is left out when there is none). */
    private static String hex(NetworkEapiProtocol.Frame frame) {
        StringBuilder text = new StringBuilder(String.format("<%02x %02x", frame.start, frame.command));
        if (frame.data.length > 0) {
            text.append(String.format(" %02x", frame.data.length));
            for (byte b : frame.data)
                text.append(String.format(" %02x", b & 0xFF));
        }
        return text.append('>').toString();
    }

    private static String address(String label, byte[] data) {
        if (data.length == 0)
            return label + ": not set";
        try {
            return label + ": " + InetAddress.getByAddress(data).getHostAddress();
        } catch (UnknownHostException e) {
            return label + ": " + hex(new NetworkEapiProtocol.Frame(NetworkEapiProtocol.ACK, 0, data));
        }
    }

    private static byte[] address(String label, String text) throws SetupException {
        try {
            if (!text.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}"))
                throw new UnknownHostException(text);
            return InetAddress.getByName(text.trim()).getAddress();
        } catch (UnknownHostException e) {
            throw new SetupException(label + " \"" + text + "\" is no IPv4 address");
        }
    }

    /** Resets the module; the answer as its bytes ("&lt;e0 6a&gt;" when done). */
    public String sendResetCommand() throws SetupException {
        return hex(request(NetworkEapiProtocol.RESET, null));
    }

    /** The module's status report. */
    public String sendModstatCommand() throws SetupException {
        return request(NetworkEapiProtocol.MODSTAT, null).text();
    }

    /** The status report of the module of the number on the CMnet behind the device. */
    public String sendCMnetModstat(int module) throws SetupException {
        return request(NetworkEapiProtocol.CMNET_MODSTAT, new byte[] {(byte) module}).text();
    }

    /** The module's answer to a CMnet command, or why there is none. */
    public String sendCMnetCommand(String command) {
        try {
            return request(NetworkEapiProtocol.CMNET, command.getBytes(StandardCharsets.US_ASCII)).text();
        } catch (SetupException e) {
            return "No answer to " + command + ": " + e.getMessage();
        }
    }

    public String sendGetIPCommand() throws SetupException {
        return address("IP Address", request(NetworkEapiProtocol.GET_IP, null).data);
    }

    public String sendGetSubnetCommand() throws SetupException {
        return address("Subnet Mask", request(NetworkEapiProtocol.GET_SUBNET, null).data);
    }

    public String sendGetDefaultGatewayCommand() throws SetupException {
        return address("Default Gateway", request(NetworkEapiProtocol.GET_GATEWAY, null).data);
    }

    public String sendGetUDPPortCommand() throws SetupException {
        byte[] data = request(NetworkEapiProtocol.GET_UDP_PORT, null).data;
        return data.length < 2 ? "UDP Port: not set" : "UDP Port: " + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    public String sendDeleteIPCommand() throws SetupException {
        return hex(request(NetworkEapiProtocol.DELETE_IP, null));
    }

    public String sendDeleteSubnetCommand() throws SetupException {
        return hex(request(NetworkEapiProtocol.DELETE_SUBNET, null));
    }

    public String sendDeleteUDPPortCommand() throws SetupException {
        return hex(request(NetworkEapiProtocol.DELETE_UDP_PORT, null));
    }

    public String sendDeleteDefaultGatewayCommand() throws SetupException {
        return hex(request(NetworkEapiProtocol.DELETE_GATEWAY, null));
    }

    /**
     * Gives the module its IP address and UDP port ("address:port"; the port 47808 when left
     * out), subnet mask and default gateway. Every value is checked before the first is sent.
     */
    public void initializeLGE(String ipAddressAndPort, String subnetMask, String defaultGateway) throws SetupException {
        String ip = ipAddressAndPort.trim();
        int udpPort = 47808;
        int colon = ip.indexOf(':');
        if (colon >= 0) {
            try {
                udpPort = Integer.parseInt(ip.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                udpPort = -1;
            }
            if (udpPort < 1 || udpPort > 65535)
                throw new SetupException("UDP port \"" + ip.substring(colon + 1) + "\" is no port number");
            ip = ip.substring(0, colon);
        }
        byte[] address = address("IP address", ip);
        byte[] mask = address("Subnet mask", subnetMask);
        byte[] gateway = address("Default gateway", defaultGateway);
        request(NetworkEapiProtocol.SET_IP, address);
        request(NetworkEapiProtocol.SET_UDP_PORT, new byte[] {(byte) (udpPort >> 8), (byte) udpPort});
        request(NetworkEapiProtocol.SET_SUBNET, mask);
        request(NetworkEapiProtocol.SET_GATEWAY, gateway);
    }
}
