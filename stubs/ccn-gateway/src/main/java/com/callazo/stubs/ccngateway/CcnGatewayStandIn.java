/*
 * Loads devices, tables and points from the data file when constructed, then serves CCN/IP
 * requests on a loopback socket: start runs a daemon acceptor that gives each connection its own
 * daemon thread, which reads and answers messages in a loop. Answers are built under the object's
 * lock, so all clients share one device state, and a request whose handling throws is answered
 * BAD_REQUEST. Time sync sets one clock offset on every device, and register records the client's
 * element. Other functions go to the device at the request's bus and element, or get NO_RESPONSE.
 */
package com.callazo.stubs.ccngateway;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnMessage;
import com.callazo.green.comm.ccn.CcnPoint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stands in for a CCN gateway: the device that joins a CCN network to IP. It listens on a
 * loopback TCP port for the server's CCN/IP connection and answers its requests (the framing of
 * com.callazo.green.comm.ccn.CcnMessage) for the CCN devices behind it, whose tables it reads from
 * a data file:
 * <pre>
 * gateway &lt;element&gt;                 the gateway's own element on bus 0
 * device &lt;bus&gt; &lt;element&gt;            a device; the lines below it belong to it
 * table &lt;type&gt; &lt;instance&gt; &lt;name&gt;   a table of the device (type in decimal or 0x hex)
 * point name|description|value|units|forcible (yes/no)|low|high   a point of the table
 * </pre>
 * Every device also has the time table (type 0x21) of its own clock, which a time sync sets.
 * Forcible points are numbered 1 and up per device in the file's order. A request to an address
 * with no device is answered NO_RESPONSE, as a gateway does when no device answers on CCN.
 */
public class CcnGatewayStandIn {
    private static final int TIME_TABLE = 0x21;

    /** A point as the device holds it, with its force. */
    private static final class Point {
        final String name, description, value, units, low, high;
        final boolean forcible;
        int varNumber;
        String forcedValue;
        int forcedLevel;

        Point(String[] f) {
            name = f[0];
            description = f[1];
            value = f[2];
            units = f[3];
            forcible = f[4].equalsIgnoreCase("yes");
            low = f[5];
            high = f[6];
        }

        CcnPoint toCcnPoint() {
            return new CcnPoint(name, description, forcedValue != null ? forcedValue : value, units, varNumber, forcible,
                    forcedValue != null, low, high);
        }
    }

    private static final class Table {
        final int type, instance;
        final String name;
        final List<Point> points = new ArrayList<Point>();

        Table(int type, int instance, String name) {
            this.type = type;
            this.instance = instance;
            this.name = name;
        }
    }

    private static final class Device {
        int bus, element;
        long clockOffset;
        final List<Table> tables = new ArrayList<Table>();
    }

    private final List<Device> devices = new ArrayList<Device>();
    private int gatewayElement;
    private final List<Integer> registered = new ArrayList<Integer>();
    private final ServerSocket server;
    private volatile boolean running;

    /**
     * @param port the TCP port on loopback (0: any free one)
     * @param dataFile the devices and their tables
     */
    public CcnGatewayStandIn(int port, File dataFile) throws IOException {
        load(dataFile);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    private void load(File file) throws IOException {
        Device device = null;
        Table table = null;
        int lineNumber = 0;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] words = line.split("\\s+", 4);
                try {
                    switch (words[0]) {
                        case "gateway":
                            gatewayElement = Integer.parseInt(words[1]);
                            break;
                        case "device":
                            device = new Device();
                            device.bus = Integer.parseInt(words[1]);
                            device.element = Integer.parseInt(words[2]);
                            device.tables.add(new Table(TIME_TABLE, 1, "TIME"));
                            devices.add(device);
                            table = null;
                            break;
                        case "table":
                            table = new Table(Integer.decode(words[1]), Integer.parseInt(words[2]), words[3]);
                            device.tables.add(table);
                            break;
                        case "point":
                            String[] fields = (line.substring(5).trim() + "|||||||").split("\\|", -1);
                            for (int i = 0; i < fields.length; i++)
                                fields[i] = fields[i].trim();
                            Point point = new Point(fields);
                            if (point.forcible) {
                                int number = 1;
                                for (Table t : device.tables)
                                    for (Point p : t.points)
                                        if (p.forcible)
                                            number++;
                                point.varNumber = number;
                            }
                            table.points.add(point);
                            break;
                        default:
                            throw new IOException("unknown line");
                    }
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + lineNumber + ": cannot read \"" + line + "\"", e);
                }
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The elements of the clients that registered, in order. */
    public synchronized List<Integer> getRegistered() {
        return new ArrayList<Integer>(registered);
    }

    public void start() {
        running = true;
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket client = server.accept();
                    Thread t = new Thread(() -> serve(client), "ccn gateway client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (running)
                        System.err.println("CCN gateway stand-in: " + e);
                }
            }
        }, "ccn gateway");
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

    private void serve(Socket client) {
        try (Socket s = client) {
            while (running) {
                CcnMessage request;
                try {
                    request = CcnMessage.read(s.getInputStream());
                } catch (EOFException e) {
                    return;
                }
                CcnMessage answer;
                try {
                    answer = answer(request);
                } catch (IOException | RuntimeException e) {
                    answer = request.answer(CcnMessage.BAD_REQUEST, new CcnMessage.Writer().text(String.valueOf(e)).toByteArray());
                }
                answer.write(s.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static CcnMessage refuse(CcnMessage request, int status, String reason) {
        return request.answer(status, new CcnMessage.Writer().text(reason).toByteArray());
    }

    private synchronized CcnMessage answer(CcnMessage request) throws IOException {
        DataInputStream in = request.dataStream();
        switch (request.getFunction()) {
            case CcnMessage.TIMESYNC: {
                long offset = in.readLong() - System.currentTimeMillis();
                for (Device d : devices)
                    d.clockOffset = offset;
                return request.answer(CcnMessage.OK, null);
            }
            case CcnMessage.REGISTER:
                registered.add(in.readUnsignedByte());
                return request.answer(CcnMessage.OK, new byte[] {(byte) gatewayElement});
            default:
                break;
        }
        Device device = find(request.getBus(), request.getElement());
        if (device == null)
            return refuse(request, CcnMessage.NO_RESPONSE, "no device answers");
        switch (request.getFunction()) {
            case CcnMessage.READ_BLOCK: {
                int type = in.readUnsignedShort();
                int instance = in.readUnsignedByte();
                int block = in.readUnsignedByte();
                for (Table table : device.tables) {
                    if (table.type == type && table.instance == instance) {
                        List<CcnPoint> points = points(device, table);
                        int count = Math.max(1, (points.size() + CcnBlock.POINTS_PER_BLOCK - 1) / CcnBlock.POINTS_PER_BLOCK);
                        if (block < 1 || block > count)
                            return refuse(request, CcnMessage.NACK, "table " + table.name + " has no block " + block);
                        return request.answer(CcnMessage.OK, CcnBlock.encode(type, instance, table.name, block, points));
                    }
                }
                return refuse(request, CcnMessage.NACK, "no table of type 0x" + Integer.toHexString(type) + " instance " + instance);
            }
            case CcnMessage.TABLE_LIST: {
                CcnMessage.Writer out = new CcnMessage.Writer().u16(device.tables.size());
                for (Table table : device.tables)
                    out.u16(table.type).u8(table.instance).text(table.name);
                return request.answer(CcnMessage.OK, out.toByteArray());
            }
            case CcnMessage.WRITE_VARIABLE:
                return writeVariable(request, device, in.readUnsignedByte(), in.readUTF(), in.readUnsignedByte(),
                        in.readUnsignedByte(), in.readFloat());
            case CcnMessage.MOVE_DEVICE: {
                int bus = in.readUnsignedByte();
                int element = in.readUnsignedByte();
                if (find(bus, element) != null || (bus == 0 && element == gatewayElement))
                    return refuse(request, CcnMessage.NACK, "address " + bus + "," + element + " is taken");
                device.bus = bus;
                device.element = element;
                return request.answer(CcnMessage.OK, null);
            }
            default:
                return refuse(request, CcnMessage.BAD_REQUEST, "unknown function " + request.getFunction());
        }
    }

    private CcnMessage writeVariable(CcnMessage request, Device device, int var, String name, int level, int mode, float value) {
        Point point = null;
        for (Table table : device.tables)
            for (Point p : table.points)
                if (p.forcible && (var != 0 ? p.varNumber == var : p.name.equalsIgnoreCase(name.trim())))
                    point = p;
        if (point == null)
            return refuse(request, CcnMessage.NACK, "no forcible variable " + (var != 0 ? String.valueOf(var) : name));
        if (mode == CcnMessage.AUTO) {
            if (point.forcedValue != null && point.forcedLevel != level)
                return refuse(request, CcnMessage.NACK, point.name + " is forced at level " + point.forcedLevel);
            point.forcedValue = null;
            return request.answer(CcnMessage.OK, null);
        }
        if (point.forcedValue != null && level > point.forcedLevel)
            return refuse(request, CcnMessage.NACK, point.name + " is forced at level " + point.forcedLevel);
        try {
            if (value < Float.parseFloat(point.low) || value > Float.parseFloat(point.high))
                return refuse(request, CcnMessage.NACK, value + " is outside " + point.low + " .. " + point.high);
        } catch (NumberFormatException e) {
            // a point without numeric limits takes any value
        }
        int dot = point.value.indexOf('.');
        int decimals = dot < 0 ? 0 : point.value.length() - dot - 1;
        point.forcedValue = String.format(java.util.Locale.ROOT, "%." + decimals + "f", value);
        point.forcedLevel = level;
        return request.answer(CcnMessage.OK, null);
    }

    private Device find(int bus, int element) {
        for (Device d : devices)
            if (d.bus == bus && d.element == element)
                return d;
        return null;
    }

    private static List<CcnPoint> points(Device device, Table table) {
        List<CcnPoint> points = new ArrayList<CcnPoint>();
        if (table.type == TIME_TABLE) {
            Date now = new Date(System.currentTimeMillis() + device.clockOffset);
            points.add(new CcnPoint("DATE", "Date", new SimpleDateFormat("yyyy-MM-dd").format(now), "", 0, false, false, "", ""));
            points.add(new CcnPoint("TIME", "Time of day", new SimpleDateFormat("HH:mm:ss").format(now), "", 0, false, false, "", ""));
            return points;
        }
        for (Point p : table.points)
            points.add(p.toCcnPoint());
        return points;
    }
}
