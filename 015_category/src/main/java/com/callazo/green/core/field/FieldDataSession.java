package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * A data session's link to the values of the field devices.
 */
public class FieldDataSession {
    /**
     * Makes sure the node's value is fresh before it is changed. This core keeps every value in its
     * node store, where it is always current, so nothing has to be read first.
     */
    public void freshnessPrecheck(CoreNode node) {
    }

    /**
     * Asks that the values read next be waited for together (see
     * CoreDataSession.getDeferredNodes). This core reads each value when it is asked for (see
     * doUpload), so there is nothing left to wait for.
     */
    public void deferAccess() {
    }

    /**
     * Reads the node's value from the field into the database: the property (its hidden child
     * "~propid", default present value 85) of the BACnet object its hidden child "~objectid"
     * ("type:instance") names, in the device the node lies in. Dates and times are kept as
     * CJDateContent and CJTimeContent write them, other values as BACnetDebug.tsValues does.
     * @param force         unused: the value is read whether or not the database has one
     * @param waitForUpdate unused: the value is read at once
     * @param priority      the request's priority (see FieldPriority.getInteger)
     * @throws CJException when the node names no object or the device can't be reached or answers with an error
     */
    public void doUpload(CoreNode node, boolean force, boolean waitForUpdate, int priority) throws CJException {
        String objid = node.getAttribute(OBJECT_ID, "").trim();
        if (objid.isEmpty())
            throw new CJException("Node " + node.getPath() + " names no object in the field");
        CoreNode found = node.findMyDevice();
        if (!(found instanceof CoreHWDevice))
            throw new CJException("No device holds " + node.getPath());
        CoreHWDevice device = (CoreHWDevice) found;
        ConnectionSession session = ConnectionManager.connectTo(device);
        try {
            node.setValueString(BACnetDebug.tsValues(RPUtility.readProperty(session.getConnection(), device.getDeviceId(), objid,
                    (short) node.getIntAttribute(PROP_ID, PRESENT_VALUE), -1)));
        } finally {
            session.disconnect();
        }
    }

    /**
     * Reads a device's value into the node (see CoreNode.makeFresh): the BACnet property its hidden
     * child "~propid" names, of the object it lies in (the nearest object node above it with an
     * identifier, see CoreObjectNode.getObjectId), in the device it lies in. The value is kept as
     * BACnetDebug.tsValues writes it; the children of protocol-services-supported, named after the
     * services (e.g. read_property_multiple, see BACnetServicesSupported), get their service's bit
     * as "true" or "false".
     * @throws CJException when the node lies in no object or device that has an identifier, or the device can't be reached or answers with an error
     */
    public void readFromField(CoreNode node) throws CJException {
        String objid = "";
        for (CoreNode above = node.getParent(); above != null && objid.isEmpty(); above = above.getParent()) {
            if (above instanceof com.callazo.green.core.data.CoreObjectNode)
                objid = ((com.callazo.green.core.data.CoreObjectNode) above).getObjectId();
        }
        if (objid.isEmpty())
            throw new CJException("Node " + node.getPath() + " lies in no object of the field");
        CoreNode found = node.findMyDevice();
        if (!(found instanceof CoreHWDevice) || ((CoreHWDevice) found).getDeviceId().isEmpty())
            throw new CJException("No device with an id holds " + node.getPath());
        CoreHWDevice device = (CoreHWDevice) found;
        short propid = (short) node.getIntAttribute(PROP_ID, PRESENT_VALUE);
        String value;
        ConnectionSession session = ConnectionManager.connectTo(device);
        try {
            value = BACnetDebug.tsValues(RPUtility.readProperty(session.getConnection(), device.getDeviceId(), objid, propid, -1));
        } finally {
            session.disconnect();
        }
        node.setValueString(value);
        if (propid != PROTOCOL_SERVICES_SUPPORTED)
            return;
        for (CoreNode child : node.getChildren()) {
            try {
                int bit = com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported.valueOf(
                        child.getReferenceName().toUpperCase(java.util.Locale.ROOT)).getBit();
                child.setValueString(String.valueOf(bit < value.length() && value.charAt(bit) == '1'));
            } catch (IllegalArgumentException e) {
                // a child that names no service keeps its value
            }
        }
    }

    private static final short PROTOCOL_SERVICES_SUPPORTED = 97;

    private static final NodeAttribute OBJECT_ID = NodeAttribute.lookup("objectid");
    private static final NodeAttribute PROP_ID = NodeAttribute.lookup("propid");
    private static final short PRESENT_VALUE = 85;

    private volatile boolean cacheAccess;

    /**
     * Whether values may come from a cache rather than the field. This core keeps no cache of field
     * values (see doUpload), so values are read from the field either way; the choice is kept.
     */
    public void useCacheAccess(boolean value) {
        cacheAccess = value;
    }

    public boolean isCacheAccess() {
        return cacheAccess;
    }
}
