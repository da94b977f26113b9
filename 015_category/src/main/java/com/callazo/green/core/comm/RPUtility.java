package com.callazo.green.core.comm;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * ReadProperty of one property of one object of a device over a connection, answered at once.
 * Devices and objects are named as "type:instance": the type as its number or its short name
 * ("8:1234", "FILE:94", "AV:3").
 */
public class RPUtility {
    private RPUtility() {
    }

    /**
     * The value read, as the device encoded it.
     * @param index the array index, -1 for the whole property
     * @throws CJException when the id is malformed, the connection carries no BACnet client or the device answers with an error or not at all
     */
    public static ASNBuffer readProperty(Connection connection, String devid, String objid, short propid, int index) throws CJException {
        int device = parseObjectId(devid);
        BACnetPropertyContainer c = new BACnetPropertyContainer(BACnet.intToString(device),
                BACnet.intToString(parseObjectId(objid)), propid, index, -1);
        bindFromDatabase(connection, device);
        process(connection, new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY, 0, c, null));
        return (ASNBuffer) c.getBuffer();
    }

    /**
     * Writes the value (encoded as the property takes it) to the property.
     * @param index    the array index, -1 for the whole property
     * @param priority the write priority 1..16, -1 for none
     * @throws CJException when the id is malformed, the connection carries no BACnet client or the device answers with an error or not at all
     */
    public static void writeProperty(Connection connection, String devid, String objid, short propid, int index, ASNBuffer value, int priority) throws CJException {
        int device = parseObjectId(devid);
        BACnetPropertyContainer c = new BACnetPropertyContainer(BACnet.intToString(device),
                BACnet.intToString(parseObjectId(objid)), propid, index, priority);
        c.setBuffer(value);
        bindFromDatabase(connection, device);
        process(connection, new BACnetServiceRequest(BACnetServiceRequest.WRITE_PROPERTY, 0, c, null));
    }

    /** The value read, a character string (object name, description, ...), as text. */
    public static String readPropertyAsString(Connection connection, String devid, String objid, short propid, int index) throws CJException {
        try {
            return readProperty(connection, devid, objid, propid, index).decodeCharacterString(-1);
        } catch (CommException e) {
            throw new CJException("Property " + propid + " of " + objid + " is no character string: " + e.getMessage(), e);
        }
    }

    /** The BACnet client of the connection's stack. */
    public static BACnetClientRequestProcessor processorOf(Connection connection) throws CJException {
        if (connection == null || connection.getClientService() == null
                || !(connection.getClientService().getRequestProcessor() instanceof BACnetClientRequestProcessor))
            throw new CJException("The connection " + (connection == null ? "" : connection.getName()) + " carries no BACnet requests");
        return (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
    }

    /**
     * Binds the device to the MAC address its node in the database has, when the connection's
     * stack has no binding for it yet; a device without one is looked for with Who-Is.
     */
    public static void bindFromDatabase(Connection connection, int devid) throws CJException {
        if (processorOf(connection).getProtocol().getDevice().getAddressBindingTable().getAddressBinding(devid, 0) != null)
            return;
        String id = BACnet.getObjidType(devid) + ":" + (devid & 0x3FFFFF);
        for (java.util.Map.Entry<String, String> e : CoreDatabaseServer.getNodesWithChild("~deviceid").entrySet()) {
            if (!e.getValue().trim().equals(id) || CoreDatabaseServer.getNodeValue(e.getKey() + "/~macaddress") == null)
                continue;
            try {
                CoreNode node = CoreDataSession.getRootSession().getRoot().evalToNode(e.getKey());
                if (node instanceof CoreHWDevice) {
                    StaticBindingUtility.addBindingIfNecessary(connection, (CoreHWDevice) node);
                    return;
                }
            } catch (CoreExpressionException ex) {
                // the node went away meanwhile
            }
        }
    }

    /** Carries the request out at once; a communication failure becomes a CJException. */
    static void process(Connection connection, BACnetServiceRequest request) throws CJException {
        try {
            processorOf(connection).processRequest(request);
        } catch (CommException e) {
            throw new CJException(e.getMessage(), e);
        }
    }

    /**
     * An object identifier from "type:instance" (the type as number or short name, e.g. "FILE:94"),
     * or from the number of the identifier itself.
     * @throws CJException when the text is neither
     */
    public static int parseObjectId(String text) throws CJException {
        String t = text == null ? "" : text.trim();
        int colon = t.indexOf(':');
        try {
            if (colon < 0)
                return Integer.parseUnsignedInt(t);
            String type = t.substring(0, colon).trim();
            int instance = Integer.parseInt(t.substring(colon + 1).trim());
            int typeNumber;
            if (!type.isEmpty() && Character.isDigit(type.charAt(0))) {
                typeNumber = Integer.parseInt(type);
            } else {
                typeNumber = -1;
                for (BACnetObjectsSupported o : BACnetObjectsSupported.values())
                    if (o.getShortName().equalsIgnoreCase(type) || o.name().equalsIgnoreCase(type))
                        typeNumber = o.getObjectType();
                if (typeNumber < 0)
                    throw new CJException("Unknown object type \"" + type + "\" in " + t);
            }
            if (typeNumber < 0 || typeNumber > 1023 || instance < 0 || instance > BACnet.WILDCARD_INSTANCE)
                throw new CJException("No BACnet object id: " + t);
            return BACnet.makeObjid(typeNumber, instance);
        } catch (NumberFormatException e) {
            throw new CJException("No BACnet object id: " + t);
        }
    }
}
