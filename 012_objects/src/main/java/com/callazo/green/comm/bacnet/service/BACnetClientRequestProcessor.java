/*
 * Turns each queued client request into an encoded BACnet service request. It sends the request
 * through the protocol's application layer to the device its container names and stores the answer
 * back on the container. processRequest dispatches by request type to a private method for each
 * type. Each confirmed send finds the device address through the shared client helper, which may
 * first broadcast Who-Is. A failure that is not a BACnetException puts the container's device into
 * a synchronized dead set, which callers can list and clear.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.List;

/**
 * Carries out the queued BACnet client requests (see {@link BACnetServiceRequest} for the types)
 * on one protocol stack. A failure is thrown; the service framework records it on the request.
 */
public class BACnetClientRequestProcessor {
    private final BACnetProtocol protocol;
    private final BACnetClientHelper clientHelper;

    public BACnetClientRequestProcessor(BACnetProtocol protocol) {
        this.protocol = protocol;
        // The helper's resolve is how every request here finds the device's address.
        this.clientHelper = new BACnetClientHelper(protocol);
    }

    public BACnetProtocol getProtocol() {
        return protocol;
    }

    public BACnetClientHelper getClientHelper() {
        return clientHelper;
    }

    /**
     * Each case casts the request's arguments to the container type that its request type carries.
     */
    private void process(CJServiceRequest request) throws CommException {
        switch (request.getRequestType()) {
            case BACnetServiceRequest.READ_PROPERTY:
                readProperty((BACnetPropertyContainer) request.getArgs());
                break;
            case BACnetServiceRequest.WRITE_PROPERTY:
                writeProperty((BACnetPropertyContainer) request.getArgs());
                break;
            case BACnetServiceRequest.READ_PROPERTY_MULTIPLE:
                readPropertyMultiple((List<?>) request.getArgs());
                break;
            case BACnetServiceRequest.WRITE_PROPERTY_MULTIPLE:
                writePropertyMultiple((List<?>) request.getArgs());
                break;
            case BACnetServiceRequest.READ_RANGE:
                readRange((BACnetReadRangeContainer) request.getArgs());
                break;
            case BACnetServiceRequest.ATOMIC_READ_FILE:
                readFile((BACnetFileContainer) request.getArgs());
                break;
            case BACnetServiceRequest.ATOMIC_WRITE_FILE:
                writeFile((BACnetFileContainer) request.getArgs());
                break;
            case BACnetServiceRequest.ADD_LIST_ELEMENT:
            case BACnetServiceRequest.REMOVE_LIST_ELEMENT:
                // Both list services share one encoder; the service choice is 8 for AddListElement
                // and 9 for RemoveListElement.
                listElement((BACnetPropertyContainer) request.getArgs(), request.getRequestType() == BACnetServiceRequest.ADD_LIST_ELEMENT ? 8 : 9);
                break;
            case BACnetServiceRequest.TIME_SYNCHRONIZATION:
                timeSync((BACnetTimeSyncContainer) request.getArgs());
                break;
            case BACnetServiceRequest.UTC_TIME_SYNCHRONIZATION:
                utcTimeSync((BACnetUTCTimeSyncContainer) request.getArgs());
                break;
            case BACnetServiceRequest.GET_ENROLLMENT_SUMMARY: {
                BACnetContainer c = (BACnetContainer) request.getArgs();
                // GetEnrollmentSummary is service 4. The container's buffer, when present, is sent
                // as the already-encoded parameters, and the raw answer replaces it.
                c.setBuffer(confirmed(c, 4, c.getBuffer() == null ? new ASNBuffer(0) : new ASNBuffer(c.getBuffer().getData())));
                break;
            }
            case BACnetServiceRequest.GET_EVENT_INFORMATION: {
                BACnetContainer c = (BACnetContainer) request.getArgs();
                // GetEventInformation is service 29; [0], the last object received, is encoded
                // only when the container names an object.
                ASNBuffer data = new ASNBuffer(8);
                if (c.getObjid() != null)
                    data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
                c.setBuffer(confirmed(c, 29, data));
                break;
            }
            case BACnetServiceRequest.CONFIRMED_REQUEST: {
                // the container's buffer holds the service choice and the service's encoded parameters
                BACnetContainer c = (BACnetContainer) request.getArgs();
                // The first octet is the service choice and the rest are sent unchanged as its
                // parameters. For example, a buffer starting 0C sends service 12 with the octets
                // after it.
                ASNBuffer encoded = new ASNBuffer(c.getBuffer().getData());
                int service = encoded.readByte();
                c.setBuffer(confirmed(c, service, new ASNBuffer(encoded.readBytes(encoded.remaining()))));
                break;
            }
            case BACnetServiceRequest.GET_ALARM_SUMMARY: {
                BACnetContainer c = (BACnetContainer) request.getArgs();
                // GetAlarmSummary is service 3 and takes no parameters.
                c.setBuffer(confirmed(c, 3, new ASNBuffer(0)));
                break;
            }
            default:
                // Like any CommException that is not a BACnetException, this also puts the
                // container's device on the dead list in processRequest.
                throw new CommException("Unsupported BACnet request type " + request.getRequestType(), 255);
        }
    }

    /**
     * Parses the container's device id text into an object identifier and resolves it. If no
     * binding is known yet, this waits up to the confirmed request timeout.
     */
    private BACnetAddress addressOf(BACnetContainer c) throws CommException {
        return clientHelper.resolve(BACnet.stringToInt(c.getDevid()));
    }

    /**
     * Carries the request out; a device that can't be found or does not answer (a failure other
     * than its Error, Reject or Abort) goes on the dead list.
     */
    public void processRequest(CJServiceRequest request) throws CommException {
        try {
            process(request);
        } catch (CommException e) {
            // For the multiple-property requests the arguments are a list; its first container
            // names the device, as it does when the request is sent.
            Object args = request.getArgs();
            if (args instanceof List && !((List<?>) args).isEmpty())
                args = ((List<?>) args).get(0);
            // BACnetException failures do not mark the device dead; other failures, such as
            // resolve not finding the device, do. The id is stored in its display form.
            if (!(e instanceof com.callazo.green.comm.bacnet.protocol.BACnetException) && args instanceof BACnetContainer
                    && ((BACnetContainer) args).getDevid() != null) {
                synchronized (dead) {
                    dead.add(BACnet.intToDisplayString(BACnet.stringToInt(((BACnetContainer) args).getDevid())));
                }
            }
            // The failure is rethrown unchanged so the service framework can record it on the
            // request.
            throw e;
        }
    }

    /**
     * Resolves the container's device first, so a device that cannot be found fails before
     * anything is sent.
     */
    private ASNBuffer confirmed(BACnetContainer c, int service, ASNBuffer data) throws CommException {
        return protocol.getAppLayer().sendConfirmed(addressOf(c), service, data);
    }

    /** The devices that did not answer when asked for (by "type:instance"), until cleared. */
    private final java.util.Set<String> dead = new java.util.LinkedHashSet<>();

    /**
     * Copies the set under its lock, so callers can iterate while other requests keep adding
     * devices.
     */
    public List<String> enumAllDead() {
        synchronized (dead) {
            return new java.util.ArrayList<>(dead);
        }
    }

    public void clearAllDead() {
        synchronized (dead) {
            dead.clear();
        }
    }

    public com.callazo.green.comm.bacnet.protocol.AddressBindingTable getAddressBindingTable() {
        return protocol.getDevice().getAddressBindingTable();
    }

    /** The router to the network that this stack knows; null when none answered for it. */
    public com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress getRouterBinding(int network) {
        // The 0 matches the first, immediate lookup in BACnetClientHelper.resolve.
        return getAddressBindingTable().getNetBinding(network, 0);
    }

    public List<com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress> queryNetworkBindings() {
        return getAddressBindingTable().getNetworkBindings();
    }

    /** The stack's state in a few lines: device, port, bindings and devices not answering. */
    public String getDiagnosticInfo() {
        // Returns three lines, each ending in CRLF: device, port and started state; then timeout
        // and retries; then counts of device bindings, network bindings and dead devices.
        StringBuilder sb = new StringBuilder();
        sb.append("device=").append(protocol.getDevice().getInstance())
                .append(" port=").append(protocol.getNetLayer().getLocalPort())
                .append(" started=").append(protocol.getNetLayer().isStarted()).append("\r\n");
        sb.append("timeout=").append(protocol.getConfirmedRequestTimeout()).append("ms retries=").append(protocol.getClientRetries()).append("\r\n");
        sb.append("device bindings=").append(getAddressBindingTable().getAddressBindings().size())
                .append(" network bindings=").append(queryNetworkBindings().size())
                .append(" dead=").append(enumAllDead().size()).append("\r\n");
        return sb.toString();
    }

    /**
     * A network address typed as "<net>,<media>:<mac>" (e.g. "0,ip:127.0.0.1:47809"; "<net>,<mac>"
     * for BACnet/IP), with the port given when the MAC leaves it out.
     */
    public class NetworkBindingParser {
        private final int net;
        private final byte[] mac;

        public NetworkBindingParser(String text, int defaultPort) throws com.callazo.green.common.CJException {
            // The network number is the text before the first comma; text without a comma is
            // refused.
            int comma = text.indexOf(',');
            if (comma < 0)
                throw new com.callazo.green.common.CJException("Expected <net>,<media>:<mac>, not " + text);
            try {
                net = Integer.parseInt(text.substring(0, comma).trim());
            } catch (NumberFormatException e) {
                throw new com.callazo.green.common.CJException("Bad network number in " + text);
            }
            String rest = text.substring(comma + 1).trim();
            // BACnet/IP is assumed unless a prefix names another media.
            com.callazo.green.common.comm.MediaType media = com.callazo.green.common.comm.MediaType.BACNET_IP;
            int colon = rest.indexOf(':');
            // A prefix before the first colon counts as the media only when MediaType recognizes
            // it. Otherwise the whole rest, colons included, is the MAC, so a BACnet/IP
            // "host:port" MAC passes unchanged.
            if (colon > 0) {
                com.callazo.green.common.comm.MediaType m = com.callazo.green.common.comm.MediaType.fromString(rest.substring(0, colon));
                if (m != null && m != com.callazo.green.common.comm.MediaType.UNKNOWN) {
                    media = m;
                    rest = rest.substring(colon + 1);
                }
            }
            // Because this is an inner class, a parser can only be created through a processor
            // instance.
            mac = com.callazo.green.common.comm.CJCommUtility.parseMacAddressString(rest, media, defaultPort);
        }

        public int getNet() {
            return net;
        }

        public byte[] getMac() {
            return mac;
        }
    }

    /** ReadRange; the answer is left from its result flags [3] on. */
    private void readRange(BACnetReadRangeContainer c) throws CommException {
        // The container's range type is used directly as the context tag of the range block.
        // RANGE_NONE leaves the block out, so the whole list is asked for.
        ASNBuffer data = new ASNBuffer(32);
        data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
        data.encodeEnumerated(1, c.getPropid());
        int type = c.getRangeType();
        if (type != BACnetReadRangeContainer.RANGE_NONE) {
            data.encodeOpen(type);
            switch (type) {
                case BACnetReadRangeContainer.RANGE_BY_POSITION:
                case BACnetReadRangeContainer.RANGE_BY_SEQUENCE:
                    data.encodeUnsignedAsLong(-1, c.getReference());
                    data.encodeInteger(-1, c.getCount());
                    break;
                case BACnetReadRangeContainer.RANGE_TIME_RANGE:
                    // A time range carries two date-time pairs, the reference time and the end
                    // time, and no count.
                    encodeDateTime(data, c.getReferenceTime());
                    encodeDateTime(data, c.getEndTime());
                    break;
                default:
                    // Any other range type sends one date-time and a signed count.
                    encodeDateTime(data, c.getReferenceTime());
                    data.encodeInteger(-1, c.getCount());
            }
            data.encodeClose(type);
        }
        // ReadRange is service 26. The object, property and optional index repeated at the start
        // of the ack are read past, so the stored buffer starts at the result flags.
        ASNBuffer ack = confirmed(c, 26, data);
        ack.decodeObjectId(0);
        ack.decodeEnumerated(1);
        if (ack.isContext(2))
            ack.decodeUnsigned(2);
        c.setBuffer(ack);
    }

    /** A date and a time with application tags; an empty time stamp (or null) as "any" (all octets 255). */
    private static void encodeDateTime(ASNBuffer data, com.callazo.green.common.CJTimeStamp ts) {
        byte[] any = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // A year of 0 counts as empty; the date and the time each go as four octets.
        boolean empty = ts == null || ts.getDate() == null || ts.getDate().year == 0;
        data.encodeDate(-1, empty ? any : ts.getDateAsASN(), 4);
        data.encodeTime(-1, empty ? any : ts.getTimeAsASN(), 4);
    }

    /** Octets asked for in one AtomicReadFile request; the answer fits the smallest usual APDU of 480. */
    private static final int FILE_CHUNK = 400;

    /** AtomicReadFile by stream access from the offset, in chunks, until size octets or the end of file. */
    private void readFile(BACnetFileContainer c) throws CommException {
        BACnetAddress dest = addressOf(c);
        int objid = BACnet.stringToInt(c.getObjid());
        java.io.ByteArrayOutputStream contents = new java.io.ByteArrayOutputStream();
        boolean eof = false;
        // For example, size 1000 at offset 0 asks for 400, 400 and 200 octets at positions 0, 400
        // and 800, unless the device reports end of file sooner. A negative size reads 400-octet
        // chunks until end of file.
        while (!eof && (c.getSize() < 0 || contents.size() < c.getSize())) {
            int want = c.getSize() < 0 ? FILE_CHUNK : Math.min(FILE_CHUNK, c.getSize() - contents.size());
            ASNBuffer data = new ASNBuffer(16);
            data.encodeObjectId(-1, objid);
            data.encodeOpen(0);
            // Each request starts where the octets gathered so far end, counted from the
            // container's offset.
            data.encodeInteger(-1, c.getOffset() + contents.size());
            data.encodeUnsigned(-1, want);
            data.encodeClose(0);
            ASNBuffer ack = protocol.getAppLayer().sendConfirmed(dest, BACnetAppLayer.SERVICE_ATOMIC_READ_FILE, data);
            eof = ack.decodeBoolean(-1);
            ack.decodeOpen(0);
            // The start position echoed in the ack is read past and not checked.
            ack.decodeInteger(-1);
            byte[] octets = ack.decodeOctetString(-1);
            ack.decodeClose(0);
            contents.write(octets, 0, octets.length);
            // Without this check, an empty chunk that is not the end of file would be requested
            // again and again.
            if (octets.length == 0 && !eof)
                throw new CommException("The device sent no data before the end of file " + BACnet.intToDisplayString(objid), 255);
        }
        // The gathered octets replace the container's buffer.
        c.setBuffer(new ASNBuffer(contents.toByteArray()));
    }

    /** AtomicWriteFile of the buffer's octets at the offset (-1: at the end) by stream access. */
    private void writeFile(BACnetFileContainer c) throws CommException {
        // A container with no buffer writes zero octets.
        byte[] octets = c.getBuffer() == null ? new byte[0] : c.getBuffer().getData();
        ASNBuffer data = new ASNBuffer(octets.length + 16);
        data.encodeObjectId(-1, BACnet.stringToInt(c.getObjid()));
        data.encodeOpen(0);
        data.encodeInteger(-1, c.getOffset());
        data.encodeOctetString(-1, octets, octets.length);
        data.encodeClose(0);
        // AtomicWriteFile is service 7; the position in the answer is not kept.
        confirmed(c, 7, data);
    }

    /** AddListElement (8) or RemoveListElement (9) with the elements in the buffer. */
    private void listElement(BACnetPropertyContainer c, int service) throws CommException {
        ASNBuffer data = new ASNBuffer(32);
        data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
        data.encodeEnumerated(1, c.getPropid());
        if (c.getIndex() >= 0)
            data.encodeUnsigned(2, c.getIndex());
        encodeValue(data, 3, c);
        confirmed(c, service, data);
    }

    /**
     * A named device is resolved. Otherwise a MAC addresses one station, with a negative network
     * taken as 0. With neither, the time goes as a broadcast on the network, or as a global
     * broadcast when the network is negative.
     */
    private BACnetAddress syncDestination(String devid, int network, byte[] mac) throws CommException {
        if (devid != null)
            return clientHelper.resolve(BACnet.stringToInt(devid));
        if (mac != null)
            return new BACnetAddress(Math.max(network, 0), mac);
        return new BACnetAddress(network < 0 ? com.callazo.green.comm.bacnet.protocol.BACnetNetLayer.GLOBAL_NETWORK : network, new byte[0]);
    }

    /** TimeSynchronization with the local time of the container's time zone now. */
    private void timeSync(BACnetTimeSyncContainer c) throws CommException {
        // The zone's offset at this moment is added to the current UTC time: the full offset when
        // DST is used, otherwise the raw standard offset. The sum is read back through a UTC
        // calendar, so its fields show local wall time. For example, an offset of 7200000 ms sends
        // 10:00 UTC as 12:00.
        java.util.TimeZone zone = c.getTimeZone() != null ? c.getTimeZone() : java.util.TimeZone.getDefault();
        long now = System.currentTimeMillis();
        int offset = c.isUseDST() ? zone.getOffset(now) : zone.getRawOffset();
        java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(now + offset);
        sendTime(syncDestination(c.getDevid(), c.getNetwork(), c.getMac()), cal, BACnetAppLayer.SERVICE_TIME_SYNCHRONIZATION);
    }

    private void utcTimeSync(BACnetUTCTimeSyncContainer c) throws CommException {
        // The calendar holds the current moment in UTC, so the date and time sent are UTC.
        java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        sendTime(syncDestination(c.getDevid(), c.getNetwork(), c.getMac()), cal, BACnetAppLayer.SERVICE_UTC_TIME_SYNCHRONIZATION);
    }

    /**
     * Both time services are unconfirmed, so nothing waits for an answer, and a device that misses
     * the broadcast gives no error.
     */
    private void sendTime(BACnetAddress dest, java.util.Calendar cal, int service) throws CommException {
        com.callazo.green.common.CJTimeStamp ts = new com.callazo.green.common.CJTimeStamp(cal);
        ASNBuffer data = new ASNBuffer(12);
        data.encodeDate(-1, ts.getDateAsASN(), 4);
        data.encodeTime(-1, ts.getTimeAsASN(), 4);
        protocol.getAppLayer().sendUnconfirmed(dest, service, data);
    }

    private void readProperty(BACnetPropertyContainer c) throws CommException {
        ASNBuffer data = new ASNBuffer(16);
        data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
        data.encodeEnumerated(1, c.getPropid());
        if (c.getIndex() >= 0)
            data.encodeUnsigned(2, c.getIndex());
        // Only the value between the [3] open and close tags is kept on the container. The
        // repeated object, property and optional index are decoded first to reach it.
        ASNBuffer ack = protocol.getAppLayer().sendConfirmed(addressOf(c), BACnetAppLayer.SERVICE_READ_PROPERTY, data);
        ack.decodeObjectId(0);
        ack.decodeEnumerated(1);
        if (ack.isContext(2))
            ack.decodeUnsigned(2);
        ack.decodeOpen(3);
        c.setBuffer(ack.extractUntilClose(3));
    }

    /**
     * The container's buffer must already hold the encoded value; with no buffer, only the empty
     * open and close pair is written.
     */
    private static void encodeValue(ASNBuffer data, int ctx, BACnetPropertyContainer c) {
        data.encodeOpen(ctx);
        if (c.getBuffer() != null)
            data.writeBytes(c.getBuffer().getData());
        data.encodeClose(ctx);
    }

    private void writeProperty(BACnetPropertyContainer c) throws CommException {
        ASNBuffer data = new ASNBuffer(32);
        data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
        data.encodeEnumerated(1, c.getPropid());
        if (c.getIndex() >= 0)
            data.encodeUnsigned(2, c.getIndex());
        encodeValue(data, 3, c);
        // A priority below 1 means none and is left out of the request.
        if (c.getPriority() >= 1)
            data.encodeUnsigned(4, c.getPriority());
        protocol.getAppLayer().sendConfirmed(addressOf(c), BACnetAppLayer.SERVICE_WRITE_PROPERTY, data);
    }

    private void readPropertyMultiple(List<?> containers) throws CommException {
        // An empty list is refused before any address is resolved or anything is sent.
        if (containers.isEmpty())
            throw new CommException("Nothing to read", 255);
        ASNBuffer data = new ASNBuffer(64);
        // All containers go into one request to the device of the first container. Each container
        // adds an object identifier and its list of property references.
        for (Object o : containers) {
            BACnetMultiplePropertyContainer c = (BACnetMultiplePropertyContainer) o;
            data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
            data.encodeOpen(1);
            for (BACnetMultiplePropertyContainer.PropertyData pd : c.getProperties()) {
                data.encodeEnumerated(0, pd.getPropid());
                if (pd.getIndex() >= 0)
                    data.encodeUnsigned(1, pd.getIndex());
            }
            data.encodeClose(1);
        }
        BACnetMultiplePropertyContainer first = (BACnetMultiplePropertyContainer) containers.get(0);
        // The whole undecoded ack is stored on the first container only; the other containers are
        // left unchanged.
        first.setBuffer(protocol.getAppLayer().sendConfirmed(addressOf(first), BACnetAppLayer.SERVICE_READ_PROPERTY_MULTIPLE, data));
    }

    private void writePropertyMultiple(List<?> containers) throws CommException {
        if (containers.isEmpty())
            throw new CommException("Nothing to write", 255);
        ASNBuffer data = new ASNBuffer(64);
        for (Object o : containers) {
            BACnetObjectPropertyContainer c = (BACnetObjectPropertyContainer) o;
            data.encodeObjectId(0, BACnet.stringToInt(c.getObjid()));
            data.encodeOpen(1);
            // Inside an object's [1] block, each property goes as [0] property, [1] optional
            // index, [2] value and [3] optional priority.
            for (BACnetPropertyContainer pc : c.getValuePairs()) {
                data.encodeEnumerated(0, pc.getPropid());
                if (pc.getIndex() >= 0)
                    data.encodeUnsigned(1, pc.getIndex());
                encodeValue(data, 2, pc);
                if (pc.getPriority() >= 1)
                    data.encodeUnsigned(3, pc.getPriority());
            }
            data.encodeClose(1);
        }
        BACnetObjectPropertyContainer first = (BACnetObjectPropertyContainer) containers.get(0);
        // The answer is not kept, because a successful WritePropertyMultiple returns a SimpleACK
        // with no data.
        protocol.getAppLayer().sendConfirmed(addressOf(first), BACnetAppLayer.SERVICE_WRITE_PROPERTY_MULTIPLE, data);
    }
}
