// Stand-in for a BACnet/IP field device (and router) that the BACnet add-on API talks to in tests.
package com.callazo.stubs.bacnetdevice;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a BACnet/IP field device on a UDP socket (for tests, on loopback). It stands in for
 * a real controller and, when given routed networks, for a router in front of them, answering
 * too for the devices put on them (addRoutedDevice) with their network and MAC as source. It keeps
 * objects and their property values (as BACnet encoded application data) and answers Who-Is
 * (I-Am), Who-Has by name (I-Have), Who-Is-Router-To-Network (I-Am-Router-To-Network),
 * ReadProperty, ReadPropertyMultiple (all, required and optional properties too), WriteProperty,
 * WritePropertyMultiple and the vendor's
 * confirmed private transfers 9 (airflow discovery: its objects of the asked type) and 11 (remote
 * airflow discovery: its objects of the type of the last object found, after that object). As a
 * BBMD it answers the BVLC broadcast management functions (see BroadcastManagement). Its files,
 * ReinitializeDevice and the time synchronizations are served by FieldServices, its trend logs
 * and ReadRange of their log buffers by TrendLogs, CreateObject and DeleteObject by
 * ObjectManagement. It can
 * send private transfer 12 to a client. It does not segment: an answer longer than its maximum
 * APDU length is aborted with "segmentation not supported". Answers go straight back to the
 * address a request came from.
 */
public class BACnetDeviceStandIn {
    public static final int PROP_OBJECT_IDENTIFIER = 75;
    public static final int PROP_OBJECT_LIST = 76;
    public static final int PROP_OBJECT_NAME = 77;
    public static final int PROP_OBJECT_TYPE = 79;

    private final int instance;
    private final int vendorId;
    private final InetSocketAddress bindAddress;
    private final Map<Integer, Map<Integer, Object>> objects = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> readOnly = new LinkedHashMap<>();
    private final List<Integer> routedNetworks = new ArrayList<>();
    /** The devices on the routed networks, answered for through this router. */
    private final List<BACnetDeviceStandIn> routedDevices = new ArrayList<>();
    /** For a device on a routed network: its router, network and MAC there (else null, 0, null). */
    private BACnetDeviceStandIn router;
    private int routedNet;
    private byte[] routedMac;
    private volatile int maxApdu = 1476;
    private DatagramSocket socket;
    /** Files, reinitialize and time sync (see FieldServices). */
    private final FieldServices fieldServices = new FieldServices(this);

    public FieldServices getFieldServices() {
        return fieldServices;
    }

    /** Trend log objects and ReadRange of their log buffers (see TrendLogs). */
    private final TrendLogs trendLogs = new TrendLogs(this);

    public TrendLogs getTrendLogs() {
        return trendLogs;
    }

    /** The BBMD's tables and their BVLC functions. */
    private final BroadcastManagement broadcastManagement = new BroadcastManagement(this::sendBvlc);

    public BACnetDeviceStandIn(int instance, String name, int vendorId, InetSocketAddress bindAddress) {
        this.instance = instance;
        this.vendorId = vendorId;
        this.bindAddress = bindAddress;
        addObject(objid(8, instance), name);
        setReadOnly(getDeviceId(), PROP_OBJECT_LIST);
        // the protocol properties of a device (its max-apdu-length-accepted is read as it is set, see read)
        setProperty(getDeviceId(), PROP_PROTOCOL_VERSION, encoded(b -> b.encodeUnsigned(-1, 1)));
        setProperty(getDeviceId(), PROP_PROTOCOL_REVISION, encoded(b -> b.encodeUnsigned(-1, 14)));
        boolean[] services = new boolean[40];
        for (int bit : SERVICES_SUPPORTED)
            services[bit] = true;
        setProperty(getDeviceId(), PROP_PROTOCOL_SERVICES_SUPPORTED, encoded(b -> b.encodeBitString(-1, services)));
        for (int p : new int[]{PROP_PROTOCOL_VERSION, PROP_PROTOCOL_REVISION, PROP_PROTOCOL_SERVICES_SUPPORTED, PROP_MAX_APDU_LENGTH_ACCEPTED})
            setReadOnly(getDeviceId(), p);
    }

    public static final int PROP_MAX_APDU_LENGTH_ACCEPTED = 62;
    public static final int PROP_PROTOCOL_SERVICES_SUPPORTED = 97;
    public static final int PROP_PROTOCOL_VERSION = 98;
    public static final int PROP_PROTOCOL_REVISION = 139;
    /**
     * The bits of the services the stand-in carries out in its protocol-services-supported: atomic
     * read and write file, create and delete object, read property (multiple), write property
     * (multiple), device communication control, private transfer, reinitialize, I-Am, I-Have, time
     * synchronization, Who-Has, Who-Is, read range, UTC time synchronization.
     */
    private static final int[] SERVICES_SUPPORTED = {6, 7, 10, 11, 12, 14, 15, 16, 17, 18, 20, 26, 27, 32, 33, 34, 35, 36};

    public static int objid(int type, int instance) {
        return (type << 22) | instance;
    }

    public int getDeviceId() {
        return objid(8, instance);
    }

    /* ------------------------------------------------------------------ configuration */

    /** Adds an object with its identifier, name and type; identifier and type are read-only. */
    public synchronized void addObject(int objid, String name) {
        Map<Integer, Object> props = new LinkedHashMap<>();
        objects.put(objid, props);
        props.put(PROP_OBJECT_IDENTIFIER, encoded(b -> b.encodeObjectId(-1, objid)));
        props.put(PROP_OBJECT_NAME, encoded(b -> b.encodeCharacterString(-1, name, (byte) 0)));
        props.put(PROP_OBJECT_TYPE, encoded(b -> b.encodeEnumerated(-1, objid >>> 22)));
        setReadOnly(objid, PROP_OBJECT_IDENTIFIER);
        setReadOnly(objid, PROP_OBJECT_TYPE);
    }

    /** A way to write a value into a buffer. */
    public interface Encoding {
        void encode(ASNBuffer buffer) throws CommException;
    }

    /** The bytes the encoding writes. */
    public static byte[] encoded(Encoding e) {
        ASNBuffer b = new ASNBuffer(16);
        try {
            e.encode(b);
        } catch (CommException ex) {
            throw new IllegalArgumentException(ex);
        }
        return b.getData();
    }

    /** CreateObject and DeleteObject (see ObjectManagement). */
    private final ObjectManagement objectManagement = new ObjectManagement(this);

    public synchronized boolean hasObject(int objid) {
        return objects.containsKey(objid);
    }

    /** Removes the object with its properties; whether there was one. */
    public synchronized boolean removeObject(int objid) {
        readOnly.remove(objid);
        return objects.remove(objid) != null;
    }

    public synchronized void setProperty(int objid, int propid, byte[] value) {
        objects.get(objid).put(propid, value);
    }

    /** An array property, one encoded value per element. */
    public synchronized void setArrayProperty(int objid, int propid, List<byte[]> elements) {
        objects.get(objid).put(propid, new ArrayList<>(elements));
    }

    public synchronized void setReadOnly(int objid, int propid) {
        readOnly.computeIfAbsent(objid, k -> new ArrayList<>()).add(propid);
    }

    /** The encoded value of the property, or null (all elements together for an array). */
    public synchronized byte[] getProperty(int objid, int propid) {
        Map<Integer, Object> props = objects.get(objid);
        Object v = props == null ? null : props.get(propid);
        return v == null ? null : concat(v);
    }

    /** Networks this stand-in routes to (announced in I-Am-Router-To-Network). */
    public synchronized void addRoutedNetwork(int network) {
        routedNetworks.add(network);
    }

    /**
     * Puts a device (not started itself) on a routed network behind this router, at the one-byte
     * MAC address there. It answers requests routed to it (DNET/DADR, or a broadcast on its network
     * or on every network) with its network and MAC as source (SNET/SADR), through this router.
     */
    public synchronized void addRoutedDevice(int network, int mac, BACnetDeviceStandIn device) {
        if (!routedNetworks.contains(network))
            routedNetworks.add(network);
        device.router = this;
        device.routedNet = network;
        device.routedMac = new byte[]{(byte) mac};
        routedDevices.add(device);
    }

    public void setMaxApdu(int maxApdu) {
        this.maxApdu = maxApdu;
    }

    /* ------------------------------------------------------------------ running */

    public synchronized void start() throws IOException {
        socket = new DatagramSocket(bindAddress);
        DatagramSocket s = socket;
        Thread t = new Thread(() -> serve(s), "BACnet device stand-in " + instance);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Sends unconfirmed private transfer 12 with the given parameters to the address. */
    public void sendPrivateTransfer12(SocketAddress to, byte[] parameters) throws IOException {
        ASNBuffer apdu = new ASNBuffer(32);
        apdu.writeByte(0x10);
        apdu.writeByte(4);
        apdu.encodeUnsigned(0, vendorId);
        apdu.encodeUnsigned(1, 12);
        apdu.encodeOpen(2);
        apdu.writeBytes(parameters);
        apdu.encodeClose(2);
        send(to, false, apdu.getData());
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[1600];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
                handle(p.getSocketAddress(), new Buffer(p.getData(), p.getOffset(), p.getLength()));
            } catch (IOException e) {
                if (s.isClosed()) return;
            } catch (RuntimeException e) {
                // a malformed request is dropped, as a device would
            }
        }
    }

    /** Sends a BVLC message of the function with the payload (a management answer). */
    private void sendBvlc(SocketAddress to, int function, byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0x81;
        frame[1] = (byte) function;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        DatagramSocket s = socket;
        if (s != null)
            s.send(new DatagramPacket(frame, frame.length, to));
    }

    private void send(SocketAddress to, boolean networkMessage, byte[] payload) throws IOException {
        if (router != null) { // a routed device answers through its router, naming itself as source
            byte[] npdu = new byte[payload.length + 3 + routedMac.length];
            npdu[0] = (byte) (routedNet >> 8);
            npdu[1] = (byte) routedNet;
            npdu[2] = (byte) routedMac.length;
            System.arraycopy(routedMac, 0, npdu, 3, routedMac.length);
            System.arraycopy(payload, 0, npdu, 3 + routedMac.length, payload.length);
            router.sendFromRouted(to, networkMessage, npdu);
            return;
        }
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0x81;
        frame[1] = 0x0A;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        frame[4] = 0x01;
        frame[5] = (byte) (networkMessage ? 0x80 : 0x00);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        DatagramSocket s = socket;
        if (s != null)
            s.send(new DatagramPacket(frame, frame.length, to));
    }

    /** Sends a routed device's answer: the NPDU gets the source network and address (SNET/SADR) given before the payload. */
    private void sendFromRouted(SocketAddress to, boolean networkMessage, byte[] snetAndPayload) throws IOException {
        byte[] frame = new byte[snetAndPayload.length + 6];
        frame[0] = (byte) 0x81;
        frame[1] = 0x0A;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        frame[4] = 0x01;
        frame[5] = (byte) ((networkMessage ? 0x80 : 0x00) | 0x08);
        System.arraycopy(snetAndPayload, 0, frame, 6, snetAndPayload.length);
        DatagramSocket s = socket;
        if (s != null)
            s.send(new DatagramPacket(frame, frame.length, to));
    }

    private void handle(SocketAddress from, Buffer in) throws CommException, IOException {
        if (in.readByte() != 0x81) return;
        int function = in.readByte();
        in.skip(2);
        if (BroadcastManagement.handles(function)) {
            broadcastManagement.handle(function, in, (InetSocketAddress) from);
            return;
        }
        if (in.readByte() != 0x01) return;
        int control = in.readByte();
        int dnet = -1;
        byte[] dadr = new byte[0];
        if ((control & 0x20) != 0) {
            dnet = (int) in.readSignedBytesIntoLong(2, Buffer.Endian.Big) & 0xFFFF;
            dadr = in.readBytes(in.readByte());
        }
        if ((control & 0x08) != 0) {
            in.skip(2);
            in.skip(in.readByte());
        }
        if ((control & 0x20) != 0) in.readByte();
        if ((control & 0x80) != 0) {
            if (in.readByte() == 0x00) { // Who-Is-Router-To-Network
                List<Integer> nets;
                synchronized (this) {
                    nets = new ArrayList<>(routedNetworks);
                }
                if (nets.isEmpty()) return;
                Buffer answer = new Buffer(8);
                answer.writeByte(0x01);
                for (int n : nets) answer.writeBytesFromLong(n, 2, Buffer.Endian.Big);
                send(from, true, answer.getData());
            }
            return;
        }
        byte[] apduBytes = in.readBytes(in.remaining());
        List<BACnetDeviceStandIn> routed;
        synchronized (this) {
            routed = new ArrayList<>(routedDevices);
        }
        for (BACnetDeviceStandIn d : routed) // a broadcast everywhere, on the device's network, or to the device itself
            if (dnet == 0xFFFF || dnet == d.routedNet && (dadr.length == 0 || java.util.Arrays.equals(dadr, d.routedMac)))
                d.handleApdu(from, new ASNBuffer(apduBytes));
        if (dnet != -1 && dnet != 0xFFFF) // meant for a device on another network: not this one
            return;
        handleApdu(from, new ASNBuffer(apduBytes));
    }

    private void handleApdu(SocketAddress from, ASNBuffer apdu) throws CommException, IOException {
        int first = apdu.readByte();
        if (first >> 4 == 1)
            handleUnconfirmed(from, apdu.readByte(), apdu);
        else if (first >> 4 == 0)
            handleConfirmed(from, apdu);
    }

    private void handleUnconfirmed(SocketAddress from, int service, ASNBuffer in) throws CommException, IOException {
        if (!fieldServices.accepts(-1))
            return;
        if (service == 6 || service == 9) { // (UTC-)TimeSynchronization
            fieldServices.timeSync(service, in);
            return;
        }
        int low = -1, high = -1;
        if (service == 8 || service == 7) {
            if (in.isContext(0)) {
                low = in.decodeUnsigned(0);
                high = in.decodeUnsigned(1);
            }
            if (low >= 0 && (instance < low || instance > high)) return;
        }
        if (service == 8) { // Who-Is
            ASNBuffer iam = new ASNBuffer(16);
            iam.writeByte(0x10);
            iam.writeByte(0);
            iam.encodeObjectId(-1, getDeviceId());
            iam.encodeUnsigned(-1, maxApdu);
            iam.encodeEnumerated(-1, 3); // no segmentation
            iam.encodeUnsigned(-1, vendorId);
            send(from, false, iam.getData());
        } else if (service == 7 && in.isContext(3)) { // Who-Has by name
            String name = in.decodeCharacterString(3);
            Integer found = null;
            synchronized (this) {
                for (Map.Entry<Integer, Map<Integer, Object>> e : objects.entrySet()) {
                    ASNBuffer n = new ASNBuffer((byte[]) e.getValue().get(PROP_OBJECT_NAME));
                    if (n.decodeCharacterString(-1).equals(name)) {
                        found = e.getKey();
                        break;
                    }
                }
            }
            if (found == null) return;
            ASNBuffer ihave = new ASNBuffer(32);
            ihave.writeByte(0x10);
            ihave.writeByte(1);
            ihave.encodeObjectId(-1, getDeviceId());
            ihave.encodeObjectId(-1, found);
            ihave.encodeCharacterString(-1, name, (byte) 0);
            send(from, false, ihave.getData());
        }
    }

    /** A refusal to answer with an Error-PDU. */
    private static final class Refusal extends Exception {
        final int errorClass, errorCode;
        int objid = -1, propid = -1, index = -1;

        Refusal(int errorClass, int errorCode) {
            super(null, null, false, false);
            this.errorClass = errorClass;
            this.errorCode = errorCode;
        }
    }

    private void handleConfirmed(SocketAddress from, ASNBuffer in) throws CommException, IOException {
        in.readByte();
        int invokeId = in.readByte();
        int service = in.readByte();
        if (!fieldServices.accepts(service))
            return;
        ASNBuffer ack = new ASNBuffer(64);
        boolean complex = true;
        try {
            switch (service) {
                case 12:
                    readProperty(in, ack);
                    break;
                case 14:
                    readPropertyMultiple(in, ack);
                    break;
                case 15:
                    writeProperty(in, -1);
                    complex = false;
                    break;
                case 16:
                    writePropertyMultiple(in);
                    complex = false;
                    break;
                case 18:
                    privateTransfer(in, ack);
                    break;
                case 10:
                case 11:
                    try {
                        if (service == 10) {
                            objectManagement.create(in, ack);
                        } else {
                            objectManagement.delete(in);
                            complex = false;
                        }
                    } catch (FieldServices.Refused r) {
                        throw new Refusal(r.errorClass, r.errorCode);
                    }
                    break;
                case 26:
                    try {
                        trendLogs.readRange(in, ack);
                    } catch (FieldServices.Refused r) {
                        throw new Refusal(r.errorClass, r.errorCode);
                    }
                    break;
                default:
                    if (FieldServices.handlesConfirmed(service)) {
                        try {
                            complex = fieldServices.confirmed(service, in, ack);
                        } catch (FieldServices.Refused r) {
                            throw new Refusal(r.errorClass, r.errorCode);
                        }
                        break;
                    }
                    send(from, false, new byte[]{0x60, (byte) invokeId, 9});
                    return;
            }
        } catch (Refusal r) {
            ASNBuffer err = new ASNBuffer(32);
            err.writeByte(0x50);
            err.writeByte(invokeId);
            err.writeByte(service);
            if (service == 16) {
                err.encodeOpen(0);
                err.encodeEnumerated(-1, r.errorClass);
                err.encodeEnumerated(-1, r.errorCode);
                err.encodeClose(0);
                err.encodeOpen(1);
                err.encodeObjectId(0, r.objid);
                err.encodeEnumerated(1, r.propid);
                if (r.index >= 0) err.encodeUnsigned(2, r.index);
                err.encodeClose(1);
            } else {
                err.encodeEnumerated(-1, r.errorClass);
                err.encodeEnumerated(-1, r.errorCode);
            }
            send(from, false, err.getData());
            return;
        }
        byte[] data = ack.getData();
        if (data.length + 3 > maxApdu) {
            send(from, false, new byte[]{0x71, (byte) invokeId, 4}); // abort: segmentation not supported
            return;
        }
        ASNBuffer apdu = new ASNBuffer(data.length + 3);
        apdu.writeByte(complex ? 0x30 : 0x20);
        apdu.writeByte(invokeId);
        apdu.writeByte(service);
        apdu.writeBytes(data);
        send(from, false, apdu.getData());
    }

    private int resolveObject(int objid) {
        // the wildcard device instance names this device
        return objid == objid(8, 4194303) ? getDeviceId() : objid;
    }

    /** The special property ids of ReadPropertyMultiple: all, required and optional properties. */
    private static final int PROP_ALL = 8, PROP_REQUIRED = 105, PROP_OPTIONAL = 80;
    /** The properties taken as required here: identifier, name, type, object list, present value, status flags, event state, out of service, units. */
    private static final List<Integer> REQUIRED = java.util.Arrays.asList(PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_OBJECT_LIST, 85, 111, 36, 81, 117);

    /** The object's properties that the special id stands for (an unknown object has none). */
    private synchronized List<Integer> propertiesOf(int objid, int special) {
        List<Integer> list = new ArrayList<>();
        Map<Integer, Object> props = objects.get(objid);
        if (props == null) return list;
        java.util.Set<Integer> all = new java.util.LinkedHashSet<>(props.keySet());
        if (objid == getDeviceId()) {
            all.add(PROP_OBJECT_LIST);
            all.add(PROP_MAX_APDU_LENGTH_ACCEPTED);
        }
        for (int p : all)
            if (special == PROP_ALL || (special == PROP_REQUIRED) == REQUIRED.contains(p))
                list.add(p);
        return list;
    }

    private synchronized byte[] read(int objid, int propid, int index) throws Refusal {
        Map<Integer, Object> props = objects.get(objid);
        if (props == null) throw new Refusal(1, 31);
        Object v;
        if (objid == getDeviceId() && propid == PROP_OBJECT_LIST) {
            List<byte[]> list = new ArrayList<>();
            for (int id : objects.keySet()) list.add(encoded(b -> b.encodeObjectId(-1, id)));
            v = list;
        } else if (objid == getDeviceId() && propid == PROP_MAX_APDU_LENGTH_ACCEPTED) {
            v = encoded(b -> b.encodeUnsigned(-1, maxApdu));
        } else {
            v = props.get(propid);
        }
        if (v == null) throw new Refusal(2, 32);
        if (index < 0) return concat(v);
        if (!(v instanceof List)) throw new Refusal(2, 50);
        List<?> list = (List<?>) v;
        if (index == 0) return encoded(b -> b.encodeUnsigned(-1, list.size()));
        if (index > list.size()) throw new Refusal(2, 42);
        return (byte[]) list.get(index - 1);
    }

    private static byte[] concat(Object v) {
        if (v instanceof byte[]) return (byte[]) v;
        Buffer b = new Buffer(64);
        for (Object e : (List<?>) v) b.writeBytes((byte[]) e);
        return b.getData();
    }

    private void readProperty(ASNBuffer in, ASNBuffer ack) throws CommException, Refusal {
        int objid = in.decodeObjectId(0);
        int propid = in.decodeEnumerated(1);
        int index = in.isContext(2) ? in.decodeUnsigned(2) : -1;
        byte[] value = read(resolveObject(objid), propid, index);
        ack.encodeObjectId(0, resolveObject(objid));
        ack.encodeEnumerated(1, propid);
        if (index >= 0) ack.encodeUnsigned(2, index);
        ack.encodeOpen(3);
        ack.writeBytes(value);
        ack.encodeClose(3);
    }

    private void readPropertyMultiple(ASNBuffer in, ASNBuffer ack) throws CommException {
        while (in.hasMore()) {
            int objid = resolveObject(in.decodeObjectId(0));
            ack.encodeObjectId(0, objid);
            ack.encodeOpen(1);
            in.decodeOpen(1);
            while (!in.isClose(1)) {
                int propid = in.decodeEnumerated(0);
                int index = in.isContext(1) ? in.decodeUnsigned(1) : -1;
                if (index < 0 && (propid == PROP_ALL || propid == PROP_REQUIRED || propid == PROP_OPTIONAL)) {
                    for (int p : propertiesOf(objid, propid)) {
                        ack.encodeEnumerated(2, p);
                        try {
                            byte[] value = read(objid, p, -1);
                            ack.encodeOpen(4);
                            ack.writeBytes(value);
                            ack.encodeClose(4);
                        } catch (Refusal r) {
                            ack.encodeOpen(5);
                            ack.encodeEnumerated(-1, r.errorClass);
                            ack.encodeEnumerated(-1, r.errorCode);
                            ack.encodeClose(5);
                        }
                    }
                    continue;
                }
                ack.encodeEnumerated(2, propid);
                if (index >= 0) ack.encodeUnsigned(3, index);
                try {
                    byte[] value = read(objid, propid, index);
                    ack.encodeOpen(4);
                    ack.writeBytes(value);
                    ack.encodeClose(4);
                } catch (Refusal r) {
                    ack.encodeOpen(5);
                    ack.encodeEnumerated(-1, r.errorClass);
                    ack.encodeEnumerated(-1, r.errorCode);
                    ack.encodeClose(5);
                }
            }
            in.decodeClose(1);
            ack.encodeClose(1);
        }
    }

    private void writeProperty(ASNBuffer in, int objidOfMultiple) throws CommException, Refusal {
        int objid = objidOfMultiple >= 0 ? objidOfMultiple : resolveObject(in.decodeObjectId(0));
        int tagBase = objidOfMultiple >= 0 ? 0 : 1;
        int propid = in.decodeEnumerated(tagBase);
        int index = in.isContext(tagBase + 1) ? in.decodeUnsigned(tagBase + 1) : -1;
        in.decodeOpen(tagBase + 2);
        byte[] value = in.extractUntilClose(tagBase + 2).getData();
        if (in.isContext(tagBase + 3)) in.decodeUnsigned(tagBase + 3); // priority, not kept apart
        try {
            if (!fieldServices.truncates(objid, propid, value))
                store(objid, propid, index, value);
        } catch (Refusal r) {
            r.objid = objid;
            r.propid = propid;
            r.index = index;
            throw r;
        }
    }

    private synchronized void store(int objid, int propid, int index, byte[] value) throws Refusal {
        Map<Integer, Object> props = objects.get(objid);
        if (props == null) throw new Refusal(1, 31);
        if (readOnly.getOrDefault(objid, new ArrayList<>()).contains(propid)) throw new Refusal(2, 40);
        if (value.length == 0) throw new Refusal(2, 9); // a write without a value: invalid-data-type
        Object old = props.get(propid);
        if (index < 0) {
            if (old instanceof List) throw new Refusal(2, 9);
            props.put(propid, value);
            return;
        }
        if (!(old instanceof List)) throw new Refusal(2, 50);
        @SuppressWarnings("unchecked")
        List<byte[]> list = (List<byte[]>) old;
        if (index == 0 || index > list.size()) throw new Refusal(2, 42);
        list.set(index - 1, value);
    }

    private void writePropertyMultiple(ASNBuffer in) throws CommException, Refusal {
        while (in.hasMore()) {
            int objid = resolveObject(in.decodeObjectId(0));
            in.decodeOpen(1);
            while (!in.isClose(1))
                writeProperty(in, objid);
            in.decodeClose(1);
        }
    }

    private void privateTransfer(ASNBuffer in, ASNBuffer ack) throws CommException, Refusal {
        int vendor = in.decodeUnsigned(0);
        int service = in.decodeUnsigned(1);
        in.decodeOpen(2);
        ASNBuffer params = in.extractUntilClose(2);
        if (vendor != vendorId || (service != 9 && service != 11)) throw new Refusal(5, 0);
        int len = params.decodeOctetStringOpen(-1);
        Buffer result = new Buffer(32);
        List<Integer> found = new ArrayList<>();
        if (service == 9 && len == 4) {
            int type = (int) params.readSignedBytesIntoLong(4, Buffer.Endian.Big) >>> 22;
            found = objectsOfType(type, -1);
            result.writeByte(found.size());
            result.writeByte(0);
        } else if (service == 11 && len == 12) {
            int lastObject = (int) params.readSignedBytesIntoLong(4, Buffer.Endian.Big);
            int asDevice = (int) params.readSignedBytesIntoLong(4, Buffer.Endian.Big);
            int asObject = (int) params.readSignedBytesIntoLong(4, Buffer.Endian.Big);
            found = objectsOfType(lastObject >>> 22, lastObject & 0x3FFFFF);
            result.writeByte(found.size());
            result.writeByte(0);
            result.writeBytesFromLong(asDevice, 4, Buffer.Endian.Big);
            result.writeBytesFromLong(asObject, 4, Buffer.Endian.Big);
            result.writeBytesFromLong(getDeviceId(), 4, Buffer.Endian.Big);
        } else {
            throw new Refusal(5, 0);
        }
        for (int id : found) result.writeBytesFromLong(id, 4, Buffer.Endian.Big);
        byte[] block = result.getData();
        ack.encodeUnsigned(0, vendorId);
        ack.encodeUnsigned(1, service);
        ack.encodeOpen(2);
        ack.encodeOctetString(-1, block, block.length);
        ack.encodeClose(2);
    }

    private synchronized List<Integer> objectsOfType(int type, int afterInstance) {
        List<Integer> ids = new ArrayList<>();
        for (int id : objects.keySet())
            if (id >>> 22 == type && (id & 0x3FFFFF) > afterInstance) ids.add(id);
        return ids;
    }
}
