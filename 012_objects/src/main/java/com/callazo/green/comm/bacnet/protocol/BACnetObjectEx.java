package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The base of the objects a local device holds: identifier, name, type and description, the
 * settings they load from and save to device Properties, and the errors property access gives.
 * Settings keys are "&lt;short type name&gt;.&lt;instance&gt;.&lt;Setting&gt;", e.g.
 * "AV.1.Object_Name". Subclasses add their properties by overriding the encode and decode
 * methods and passing the rest on.
 */
public abstract class BACnetObjectEx implements IBACnetObject {
    public static final int PROP_DESCRIPTION = 28;
    public static final int PROP_OBJECT_IDENTIFIER = 75;
    public static final int PROP_OBJECT_NAME = 77;
    public static final int PROP_OBJECT_TYPE = 79;

    protected final int objid;
    protected String objectName;
    protected String description = "";
    /** The device the object is in, set when it is added to the device. */
    protected BACnetDeviceSpec device;

    protected BACnetObjectEx(int objectType, int instance) {
        objid = BACnet.makeObjid(objectType, instance);
        objectName = getShortName() + "_" + instance;
    }

    @Override
    public int getObjid() {
        return objid;
    }

    public int getObjectType() {
        return BACnet.getObjidType(objid);
    }

    public int getInstance() {
        return objid & 0x3FFFFF;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public BACnetDeviceSpec getDevice() {
        return device;
    }

    public void setDevice(BACnetDeviceSpec device) {
        this.device = device;
    }

    /** The short type name of settings keys. */
    public String getShortName() {
        BACnetObjectsSupported type = BACnetObjectsSupported.forType(getObjectType());
        return type != null ? type.getShortName() : "T" + getObjectType();
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE};
    }

    @Override
    public short[] getOptionalPropids() {
        return new short[]{PROP_DESCRIPTION};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_OBJECT_IDENTIFIER:
                checkScalar(propid, index);
                p.encodeObjectId(-1, objid);
                break;
            case PROP_OBJECT_NAME:
                checkScalar(propid, index);
                p.encodeCharacterString(-1, objectName, (byte) 0);
                break;
            case PROP_OBJECT_TYPE:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, getObjectType());
                break;
            case PROP_DESCRIPTION:
                checkScalar(propid, index);
                p.encodeCharacterString(-1, description, (byte) 0);
                break;
            default:
                throw unknownProperty(propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_OBJECT_NAME:
                checkScalar(propid, index);
                objectName = decodeString(p);
                break;
            case PROP_DESCRIPTION:
                checkScalar(propid, index);
                description = decodeString(p);
                break;
            case PROP_OBJECT_IDENTIFIER:
            case PROP_OBJECT_TYPE:
                throw writeAccessDenied(propid, index);
            default:
                throw unknownProperty(propid, index);
        }
    }

    /* ---------------------------------------------------------------- settings */

    /** The settings key of this object's setting. */
    protected String key(String setting) {
        return getShortName() + "." + getInstance() + "." + setting;
    }

    protected String getSetting(Properties props, String setting, String dflt) {
        String v = props.getProperty(key(setting));
        return v == null ? dflt : v.trim();
    }

    /** Takes the object's settings from props; absent settings keep their values. */
    public void loadProperties(Properties props) {
        objectName = getSetting(props, "Object_Name", objectName);
        description = getSetting(props, "Description", description);
    }

    /** Puts the object's settings into props, as loadProperties reads them. */
    public void saveProperties(Properties props) {
        props.setProperty(key("Object_Name"), objectName);
        props.setProperty(key("Description"), description);
    }

    /* ---------------------------------------------------------------- lists and ranges */

    /**
     * The items of a list or array property for ReadRange, in order, each with its encoded value.
     * By default these are the values the property encodes to, numbered from 1.
     */
    public List<RangeItem> getRangeItems(int propid, int index) throws CommException {
        BACnetPacket p = new BACnetPacket(null, 0, new ASNBuffer(64));
        encodeProperty(p, propid, index);
        List<RangeItem> items = new ArrayList<>();
        p.getAsnBuffer().setReadPosition(0);
        int seq = 1;
        while (p.hasMore())
            items.add(new RangeItem(seq++, -1, p.decodeRaw()));
        return items;
    }

    /** One item of a list: its sequence number, its time (ms, -1 when it has none) and value. */
    public static class RangeItem {
        public final long sequenceNumber;
        public final long time;
        public final byte[] encoded;

        public RangeItem(long sequenceNumber, long time, byte[] encoded) {
            this.sequenceNumber = sequenceNumber;
            this.time = time;
            this.encoded = encoded;
        }
    }

    /* ---------------------------------------------------------------- helpers */

    protected String decodeString(BACnetPacket p) throws CommException {
        try {
            return p.decodeCharacterString(-1);
        } catch (BACnetException e) {
            throw e;
        } catch (CommException e) {
            throw invalidDataType();
        }
    }

    /** Throws property-is-not-an-array when an element of a property that is no array is asked. */
    protected void checkScalar(int propid, int index) throws BACnetErrorException {
        if (index >= 0)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, objid, propid, index, -1);
    }

    protected BACnetErrorException unknownProperty(int propid, int index) {
        return new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null, -1, objid, propid, index, -1);
    }

    protected BACnetErrorException writeAccessDenied(int propid, int index) {
        return new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                null, -1, objid, propid, index, -1);
    }

    protected static BACnetErrorException invalidDataType() {
        return new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATA_TYPE, null);
    }

    protected static BACnetErrorException valueOutOfRange() {
        return new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, null);
    }

    protected static BACnetErrorException invalidArrayIndex() {
        return new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null);
    }
}
