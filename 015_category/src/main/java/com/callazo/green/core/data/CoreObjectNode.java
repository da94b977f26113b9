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

    /** The object's identifier as "type:instance" (its hidden child "~objectid"); "" when it has none. */
    public String getObjectId() {
        String id = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(getPath() + "/" + CoreBACnetHWDevice.OBJECT_ID_CHILD);
        return id == null ? "" : id.trim();
    }
}
