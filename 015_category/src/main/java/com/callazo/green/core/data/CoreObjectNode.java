package com.callazo.green.core.data;

/**
 * A node that stands for an object of a device (its node type is in the object category, 16384).
 */
public class CoreObjectNode extends CoreNode {
    /** The node category of device objects. */
    public static final int OBJECT_CATEGORY = 16384;

    CoreObjectNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /**
     * The id ("8:instance") of the device the object lies in.
     * @param resolveReferences whether a reference stands for the node it names; the store has no
     *                          reference nodes, so the device is the same either way
     * @throws CoreNotFoundException when the object lies in no device, or its device has no id
     */
    public String findMyDeviceId(boolean resolveReferences) throws CoreNotFoundException {
        CoreNode device = findMyDevice();
        String id = ((CoreHWDevice) device).getDeviceId();
        if (id == null || id.isEmpty())
            throw new CoreNotFoundException(device + " has no device id");
        return id;
    }

    /**
     * The object's identifier as "type:instance" (its hidden child "~objectid"; when that is empty,
     * the value of its child "object_identifier", as discovery sets it); "" when it has none.
     */
    public String getObjectId() {
        String id = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(getPath() + "/" + CoreBACnetHWDevice.OBJECT_ID_CHILD);
        if ((id == null || id.trim().isEmpty()) && hasChild(OBJECT_IDENTIFIER_CHILD)) {
            String value = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(getPath() + "/" + OBJECT_IDENTIFIER_CHILD).trim();
            try {
                int objid = value.isEmpty() ? -1 : com.callazo.green.comm.bacnet.protocol.BACnet.stringToInt(value);
                return objid == -1 ? "" : com.callazo.green.comm.bacnet.protocol.BACnet.intToDisplayString(objid);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        return id == null ? "" : id.trim();
    }

    /** The child holding a discovered object's identifier (see getObjectId). */
    static final String OBJECT_IDENTIFIER_CHILD = "object_identifier";
}
