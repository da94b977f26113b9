/*
 * Serves a local BACnet device object: it answers property reads and writes for the device itself,
 * keeps the map of local objects that form its object list, and answers Who-Is with I-Am. init
 * must run before the device serves anything. It gives the device to the protocol's server,
 * registers the ReadProperty and WriteProperty handlers and device object support, then builds
 * both supported-lists from what the server has registered. Adding or removing local objects
 * raises the database revision. The object list is read from the same map under this instance's
 * lock.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A local BACnet device that other devices can talk to: the device object with its standard
 * properties, the table of the local objects it serves, and the lists of services and object
 * types its server supports. init hooks it into a protocol stack's server (ReadProperty,
 * WriteProperty, Who-Is and Who-Has are served from then on); subclasses add services and
 * object types and call buildServicesSupported / buildObjectsSupported after them.
 */
public class BACnetDeviceSpec extends BACnetDevice implements IBACnetObject {
    /**
     * Property identifiers the device works with; REQUIRED and OPTIONAL below list the ones it
     * answers, and encodeProperty and decodeProperty switch on them.
     */
    public static final int PROP_APPLICATION_SOFTWARE_VERSION = 12;
    public static final int PROP_DESCRIPTION = 28;
    public static final int PROP_DEVICE_ADDRESS_BINDING = 30;
    public static final int PROP_FIRMWARE_REVISION = 44;
    public static final int PROP_MAX_APDU_LENGTH_ACCEPTED = 62;
    public static final int PROP_MODEL_NAME = 70;
    public static final int PROP_NUMBER_OF_APDU_RETRIES = 73;
    public static final int PROP_APDU_TIMEOUT = 11;
    public static final int PROP_OBJECT_IDENTIFIER = 75;
    public static final int PROP_OBJECT_LIST = 76;
    public static final int PROP_OBJECT_NAME = 77;
    public static final int PROP_OBJECT_TYPE = 79;
    public static final int PROP_PROTOCOL_OBJECT_TYPES_SUPPORTED = 96;
    public static final int PROP_PROTOCOL_SERVICES_SUPPORTED = 97;
    public static final int PROP_PROTOCOL_VERSION = 98;
    public static final int PROP_SEGMENTATION_SUPPORTED = 107;
    public static final int PROP_SYSTEM_STATUS = 112;
    public static final int PROP_VENDOR_IDENTIFIER = 120;
    public static final int PROP_VENDOR_NAME = 121;
    public static final int PROP_PROTOCOL_REVISION = 139;
    public static final int PROP_DATABASE_REVISION = 155;
    public static final int PROP_SERIAL_NUMBER = 4153;

    /** System status values. */
    public static final int STATUS_OPERATIONAL = 0;
    /**
     * Set by reinitialize while a restore (state 4) is under way.
     */
    public static final int STATUS_DOWNLOAD_IN_PROGRESS = 3;
    /**
     * Set by reinitialize while a backup (state 2) is under way.
     */
    public static final int STATUS_BACKUP_IN_PROGRESS = 5;

    /**
     * getRequiredPropids returns this order, so getAllPropids lists these before the description;
     * decodeProperty also scans it to tell read-only properties from unknown ones.
     */
    private static final short[] REQUIRED = {
            PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_SYSTEM_STATUS, PROP_VENDOR_NAME,
            PROP_VENDOR_IDENTIFIER, PROP_MODEL_NAME, PROP_FIRMWARE_REVISION, PROP_APPLICATION_SOFTWARE_VERSION,
            PROP_PROTOCOL_VERSION, PROP_PROTOCOL_REVISION, PROP_PROTOCOL_SERVICES_SUPPORTED,
            PROP_PROTOCOL_OBJECT_TYPES_SUPPORTED, PROP_OBJECT_LIST, PROP_MAX_APDU_LENGTH_ACCEPTED,
            PROP_SEGMENTATION_SUPPORTED, PROP_APDU_TIMEOUT, PROP_NUMBER_OF_APDU_RETRIES,
            PROP_DEVICE_ADDRESS_BINDING, PROP_DATABASE_REVISION};
    private static final short[] OPTIONAL = {PROP_DESCRIPTION};

    /**
     * Device object identifier built from the device object type and the instance; getLocalObject
     * and encodeProperty compare against it, and it heads the object list.
     */
    protected int objid;
    private String name;
    private final int publicVendorId;
    private String description = "";
    private String modelName = "";
    private String vendorName = "";
    private String softwareVersion = "";
    private String firmwareRevision = "";
    /**
     * Null until setALCSerialNumber is called; encodeProperty does not read it.
     */
    private String alcSerialNumber;
    private int systemStatus = STATUS_OPERATIONAL;
    /**
     * Starts at 0 and rises by one on each add, each replace and each successful remove of a local
     * object; served as the database-revision property.
     */
    private int databaseRevision;
    /** Code of the max APDU length accepted, an index into BACnet.maxResponseTranslationArray. */
    private int maxApduLengthAccepted = 5;
    /** 0 both, 1 transmit, 2 receive, 3 no segmentation. */
    private int segmentationSupported = 3;
    /**
     * Local objects keyed by identifier. Insertion order is the order of the object-list property
     * after the device itself, and replacing an object under the same identifier keeps its place.
     * Accessed under this instance's lock.
     */
    private final Map<Integer, IBACnetObject> localObjects = new LinkedHashMap<>();
    /**
     * All false until buildServicesSupported runs, so a read before init reports no services.
     */
    private boolean[] servicesSupported = new boolean[BACnetServicesSupported.BIT_COUNT];
    /**
     * Empty until buildObjectsSupported runs; after that its length is one past the highest
     * registered type below 128.
     */
    private boolean[] objectsSupported = new boolean[0];
    private List<BACnetObjectsSupported> objectsRegistered = new ArrayList<>();
    /**
     * Null until init; while it is null, the APDU timeout and retries properties fall back to
     * fixed values.
     */
    private BACnetServer server;

    public BACnetDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding) {
        super(instance, addrBinding);
        // The identifier is derived from the same instance that is passed to the superclass, so
        // the two agree.
        this.objid = BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, instance);
        this.name = name;
        this.publicVendorId = publicVendorId;
    }

    /**
     * Hooks the device into the protocol's server: the server serves this device, with
     * ReadProperty and WriteProperty, and the device object type is supported.
     */
    public void init(BACnetProtocol protocol) {
        // The device, both handlers and the device type are set before the lists are built,
        // because both builders read what the server has registered; building first would leave
        // ReadProperty, WriteProperty and the device type out.
        server = protocol.getServer();
        server.setDevice(this);
        server.registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY, new ReadPropertyServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.WRITE_PROPERTY, new WritePropertyServiceExecute());
        server.registerObjectSupport(BACnetObjectsSupported.DEVICE);
        buildServicesSupported(protocol);
        buildObjectsSupported(protocol);
    }

    public BACnetServer getServer() {
        return server;
    }

    /** Sets protocol-services-supported from the server's handlers and the unconfirmed services it serves. */
    protected void buildServicesSupported(BACnetProtocol protocol) {
        // Built in a fresh array and assigned at the end, so old bits are dropped rather than
        // merged: a service that is no longer registered loses its bit.
        boolean[] bits = new boolean[BACnetServicesSupported.BIT_COUNT];
        for (BACnetServicesSupported s : protocol.getServer().getConfirmedServicesRegistered())
            bits[s.getBit()] = true;
        // These four unconfirmed services are marked whatever confirmed handlers the server holds.
        bits[BACnetServicesSupported.WHO_IS.getBit()] = true;
        bits[BACnetServicesSupported.WHO_HAS.getBit()] = true;
        bits[BACnetServicesSupported.I_AM.getBit()] = true;
        bits[BACnetServicesSupported.I_HAVE.getBit()] = true;
        servicesSupported = bits;
    }

    /** Sets protocol-object-types-supported and the registered object list from the server. */
    protected void buildObjectsSupported(BACnetProtocol protocol) {
        List<BACnetObjectsSupported> registered = protocol.getServer().getObjectsRegistered();
        // Two passes are needed. The first finds the highest type number below 128 to size the bit
        // string, and the second sets the bits; types of 128 and above are left out. With the
        // device (8) and type 2 registered, max is 8 and the string has 9 bits. With nothing
        // registered, max stays -1 and the string is empty.
        int max = -1;
        for (BACnetObjectsSupported o : registered)
            if (o.getObjectType() < 128)
                max = Math.max(max, o.getObjectType());
        boolean[] bits = new boolean[max + 1];
        for (BACnetObjectsSupported o : registered)
            if (o.getObjectType() < 128)
                bits[o.getObjectType()] = true;
        objectsSupported = bits;
        // A copy, so registrations made later on the server show only after the lists are rebuilt.
        objectsRegistered = new ArrayList<>(registered);
    }

    /** The object types registered when the supported lists were last built. */
    public List<BACnetObjectsSupported> getObjectsRegistered() {
        return Collections.unmodifiableList(objectsRegistered);
    }

    /* ---------------------------------------------------------------- local objects */

    /** Adds an object (or replaces the one with its identifier); the object learns its device. */
    public synchronized void addLocalObject(BACnetObjectEx obj) {
        // The object learns its device before it becomes reachable through the map.
        obj.setDevice(this);
        // put replaces any object with the same identifier, and the revision rises whether or not
        // one was replaced.
        localObjects.put(obj.getObjid(), obj);
        databaseRevision++;
    }

    public synchronized IBACnetObject removeLocalObject(int objid) {
        IBACnetObject o = localObjects.remove(objid);
        // Removing an identifier that is not present changes nothing and returns null, so the
        // revision rises only when an object actually left.
        if (o != null)
            databaseRevision++;
        return o;
    }

    /** The local object, this device for its own identifier, or null. */
    public synchronized IBACnetObject getLocalObject(int objid) {
        // The device is not in the map, so its own identifier is caught here; a lookup by it
        // reaches the device's own properties.
        if (objid == this.objid)
            return this;
        return localObjects.get(objid);
    }

    /** The identifiers of the local objects (not the device), as text (BACnet.intToString). */
    public synchronized List<String> getLocalObjectTable() {
        // The device identifier is not included, unlike the object-list property, which puts it
        // first.
        List<String> list = new ArrayList<>();
        for (int id : localObjects.keySet())
            list.add(BACnet.intToString(id));
        return list;
    }

    /** The local object of the name, this device for its own name, or null. */
    public synchronized IBACnetObject findLocalObject(String objectName) {
        // The device name is checked before the local objects, so a local object sharing the
        // device's name is not returned; among local objects the first in insertion order wins.
        if (name.equals(objectName))
            return this;
        for (IBACnetObject o : localObjects.values())
            if (objectName.equals(o.getObjectName()))
                return o;
        return null;
    }

    /* ---------------------------------------------------------------- device settings */

    @Override
    public int getObjid() {
        return objid;
    }

    @Override
    public String getObjectName() {
        return name;
    }

    public void setDesc(String description) {
        this.description = description;
    }

    public String getDesc() {
        return description;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public void setALCSerialNumber(String serialNumber) {
        this.alcSerialNumber = serialNumber;
    }

    public String getALCSerialNumber() {
        return alcSerialNumber;
    }

    public int getPublicVendorId() {
        return publicVendorId;
    }

    public int getMaxApduLengthAccepted() {
        return maxApduLengthAccepted;
    }

    public void setMaxAPDU(int code) {
        // The range check keeps the code a valid index into maxResponseTranslationArray, through
        // which encodeProperty and sendIAmResponse read it.
        if (code < 0 || code >= BACnet.maxResponseTranslationArray.length)
            throw new IllegalArgumentException("Max APDU code " + code);
        maxApduLengthAccepted = code;
    }

    public int getSegmentationSupported() {
        return segmentationSupported;
    }

    public void setSegmentationSupported(int segmentationSupported) {
        this.segmentationSupported = segmentationSupported;
    }

    public int getSystemStatus() {
        return systemStatus;
    }

    /** The firmware revision after a cold start; null keeps the current one. */
    public String getPostColdStartFirmwareRevision() {
        // Returns null here, so a cold start keeps the current firmware revision unless a subclass
        // overrides this.
        return null;
    }

    /** The application software version after a cold start; null keeps the current one. */
    public String getPostColdStartApplicationSoftwareVersion() {
        // Returns null here, so a cold start keeps the current software version unless a subclass
        // overrides this.
        return null;
    }

    /**
     * Carries out ReinitializeDevice: 0 cold start, 1 warm start, 2 start backup, 3 end backup,
     * 4 start restore, 5 end restore, 6 abort restore. A cold start brings up the post-cold-start
     * firmware and software revisions when they are set.
     */
    public synchronized void reinitialize(int state) throws BACnetErrorException {
        // Cold start (0) takes a post-cold-start revision only when it is non-null and non-empty,
        // then sets operational, as warm start and the ends of backup and restore do. Start of
        // restore (4) sets download-in-progress. Any state outside 0..6 is refused with a services
        // / service-request-denied error and leaves the status unchanged.
        switch (state) {
            case 0:
                String fw = getPostColdStartFirmwareRevision();
                String sw = getPostColdStartApplicationSoftwareVersion();
                if (fw != null && !fw.isEmpty())
                    firmwareRevision = fw;
                if (sw != null && !sw.isEmpty())
                    softwareVersion = sw;
                systemStatus = STATUS_OPERATIONAL;
                break;
            case 1:
            case 3:
            case 5:
            case 6:
                systemStatus = STATUS_OPERATIONAL;
                break;
            case 2:
                systemStatus = STATUS_BACKUP_IN_PROGRESS;
                break;
            case 4:
                systemStatus = STATUS_DOWNLOAD_IN_PROGRESS;
                break;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,
                        "Unknown reinitialized state " + state);
        }
    }

    /* ---------------------------------------------------------------- properties */

    @Override
    public short[] getRequiredPropids() {
        // Returns a copy, so callers cannot change the shared table.
        return REQUIRED.clone();
    }

    @Override
    public short[] getOptionalPropids() {
        return OPTIONAL.clone();
    }

    /** Every property of the device, required ones first. */
    public short[] getAllPropids() {
        // Required ones first, then optional: in this class, 20 required plus the description
        // gives 21 identifiers.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    private BACnetErrorException error(BACnetErrorException.ErrorCode code, int propid, int index) {
        // Property-class error naming this device's object, the property and the index; device and
        // priority are -1 for unknown, and the null message makes the text "property: " followed
        // by the code's name.
        return new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, code, null, -1, objid, propid, index, -1);
    }

    private void checkScalar(int propid, int index) throws BACnetErrorException {
        // An index of 0 or more is an array access; a negative index means the whole value, the
        // only form a scalar allows.
        if (index >= 0)
            throw error(BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, propid, index);
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        // The object list is the only array property handled here. Identifiers are copied under
        // the lock and encoded outside it. Index 0 gives the count, a negative index gives the
        // whole list, and 1..size gives one element, counted from one. With the device and two
        // objects, index 3 is the second object and index 4 is invalid-array-index.
        if (propid == PROP_OBJECT_LIST) {
            List<Integer> ids = new ArrayList<>();
            ids.add(objid);
            synchronized (this) {
                ids.addAll(localObjects.keySet());
            }
            if (index == 0) {
                p.encodeUnsigned(-1, ids.size());
            } else if (index < 0) {
                for (int id : ids)
                    p.encodeObjectId(-1, id);
            } else if (index > ids.size()) {
                throw error(BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, propid, index);
            } else {
                p.encodeObjectId(-1, ids.get(index - 1));
            }
            return;
        }
        // Every other property is scalar, so an index is rejected before the switch, unknown
        // properties included.
        checkScalar(propid, index);
        switch (propid) {
            case PROP_OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, objid);
                break;
            case PROP_OBJECT_NAME:
                p.encodeCharacterString(-1, name, (byte) 0);
                break;
            case PROP_OBJECT_TYPE:
                p.encodeEnumerated(-1, BACnet.DEVICE_OBJECT_TYPE);
                break;
            case PROP_SYSTEM_STATUS:
                p.encodeEnumerated(-1, systemStatus);
                break;
            case PROP_VENDOR_NAME:
                p.encodeCharacterString(-1, vendorName, (byte) 0);
                break;
            case PROP_VENDOR_IDENTIFIER:
                p.encodeUnsigned(-1, publicVendorId);
                break;
            case PROP_MODEL_NAME:
                p.encodeCharacterString(-1, modelName, (byte) 0);
                break;
            case PROP_FIRMWARE_REVISION:
                p.encodeCharacterString(-1, firmwareRevision, (byte) 0);
                break;
            case PROP_APPLICATION_SOFTWARE_VERSION:
                p.encodeCharacterString(-1, softwareVersion, (byte) 0);
                break;
            case PROP_DESCRIPTION:
                p.encodeCharacterString(-1, description, (byte) 0);
                break;
            case PROP_PROTOCOL_VERSION:
                p.encodeUnsigned(-1, 1);
                break;
            case PROP_PROTOCOL_REVISION:
                p.encodeUnsigned(-1, 10);
                break;
            case PROP_PROTOCOL_SERVICES_SUPPORTED:
                p.encodeBitString(-1, servicesSupported);
                break;
            case PROP_PROTOCOL_OBJECT_TYPES_SUPPORTED:
                p.encodeBitString(-1, objectsSupported);
                break;
            case PROP_MAX_APDU_LENGTH_ACCEPTED:
                // The stored code is translated through the table, so the property carries the
                // length in octets, not the code.
                p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[maxApduLengthAccepted]);
                break;
            case PROP_SEGMENTATION_SUPPORTED:
                p.encodeEnumerated(-1, segmentationSupported);
                break;
            case PROP_APDU_TIMEOUT:
                // Read live from the protocol once init has run; 3000 here and 3 for retries are
                // used before that.
                p.encodeUnsigned(-1, server != null ? server.getProtocol().getConfirmedRequestTimeout() : 3000);
                break;
            case PROP_NUMBER_OF_APDU_RETRIES:
                p.encodeUnsigned(-1, server != null ? server.getProtocol().getClientRetries() : 3);
                break;
            case PROP_DEVICE_ADDRESS_BINDING:
                // Each binding is written as three values in a row: device object identifier,
                // network number, then the MAC as an octet string.
                for (BACnetAddressBinding b : getAddressBindingTable().getAddressBindings()) {
                    p.encodeObjectId(-1, b.getDevid());
                    p.encodeUnsigned(-1, b.getAddress().getNetwork());
                    byte[] mac = b.getAddress().getMacAddress();
                    p.encodeOctetString(-1, mac, mac.length);
                }
                break;
            case PROP_DATABASE_REVISION:
                p.encodeUnsigned(-1, databaseRevision);
                break;
            default:
                throw error(BACnetErrorException.ERROR_UNKNOWN_PROPERTY, propid, index);
        }
    }

    /** Object name and description can be written; the other known properties are read-only. */
    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        // Only the name and description are stored, and both take the whole value, so any index of
        // 0 or more is refused first.
        switch (propid) {
            case PROP_OBJECT_NAME:
                checkScalar(propid, index);
                name = p.decodeCharacterString(-1);
                break;
            case PROP_DESCRIPTION:
                checkScalar(propid, index);
                description = p.decodeCharacterString(-1);
                break;
            default:
                // Any other property the device lists is refused as read-only; one it does not
                // list is reported as unknown.
                for (short id : getAllPropids())
                    if (id == propid)
                        throw error(BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, propid, index);
                throw error(BACnetErrorException.ERROR_UNKNOWN_PROPERTY, propid, index);
        }
    }

    /** A text form of the property's value, or null when it cannot be read. */
    public String tsProperty(int propid, int index) {
        // Encodes into a scratch packet that is never sent; any error while encoding, such as an
        // unknown property or a bad index, yields null instead of text.
        BACnetPacket p = new BACnetPacket(null, 0, new ASNBuffer(64));
        try {
            encodeProperty(p, propid, index);
        } catch (CommException e) {
            return null;
        }
        return BACnetDebug.tsValues(p.getAsnBuffer());
    }

    /* ---------------------------------------------------------------- Who-Is */

    /** Answers a Who-Is when this device's instance is in its limits (none: every device). */
    void whoIs(BACnetPacket request, BACnetServer server) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        // Without the context-tagged limits every device answers. With them, the instance must lie
        // in the inclusive range: for limits 100..200, instance 150 answers and 250 stays silent.
        // The limits are read as longs so that large unsigned values compare correctly.
        if (in.isContext(0)) {
            long low = in.decodeUnsignedAsLong(0);
            long high = in.decodeUnsignedAsLong(1);
            int instance = getInstance();
            if (instance < low || instance > high)
                return;
        }
        sendIAmResponse(request, server);
    }

    /** Sends this device's I-Am (to where the packet came from, or broadcast). */
    protected void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException {
        // The incoming packet is reused with a new buffer, so its request data is gone after this
        // call.
        p.setBuffer(new ASNBuffer(16));
        // Encoded in the order the I-Am service defines: object identifier, max APDU length in
        // octets, segmentation, vendor identifier.
        p.encodeObjectId(-1, objid);
        p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[maxApduLengthAccepted]);
        p.encodeEnumerated(-1, segmentationSupported);
        p.encodeUnsigned(-1, publicVendorId);
        p.setServiceChoice(BACnetAppLayer.SERVICE_I_AM);
        server.sendUnconfirmed(p);
    }
}
