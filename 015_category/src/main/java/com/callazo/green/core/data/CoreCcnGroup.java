package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;

/**
 * A group of CCN devices reached through one CCN/IP gateway; the group names its connection in
 * its hidden child "~connection".
 */
public class CoreCcnGroup extends CoreNode {
    /** The node type of a CCN group, a child of a site. */
    static final short NODE_TYPE_CCN_GROUP = 599;

    CoreCcnGroup(CoreDataSession session, String path) {
        super(session, path);
    }

    /**
     * The system's CCN group: the first node of the group's type, in path order.
     * @throws CoreNotFoundException when there is none
     */
    public static CoreCcnGroup findActiveCcnGroup(CoreDataSession session) throws CoreNotFoundException {
        CoreNode root = session.getRoot();
        for (java.util.Map.Entry<String, String> entry : com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild(NODE_TYPE_CHILD).entrySet()) {
            if (entry.getValue().trim().equals(String.valueOf(NODE_TYPE_CCN_GROUP)) && root.nodeAt(entry.getKey()) instanceof CoreCcnGroup)
                return (CoreCcnGroup) root.nodeAt(entry.getKey());
        }
        throw new CoreNotFoundException("No CCN group");
    }

    /**
     * The group's CCN device of the address; made when it has none: the child "ccn_bus_element"
     * of the CCN device type, with the bus as NETWORK_NUMBER, the element as MAC_ADDRESS and
     * "(bus,element)" as display name.
     */
    CoreCcnHWDevice findOrCreateDevice(int bus, int element) throws CoreNotFoundException {
        for (CoreNode child : getChildren()) {
            if (child instanceof CoreCcnHWDevice && ((CoreCcnHWDevice) child).getBusNumber() == bus
                    && ((CoreCcnHWDevice) child).getMacAddress() == element)
                return (CoreCcnHWDevice) child;
        }
        CoreNode device = createChild(CoreCcnHWDevice.NODE_TYPE_CCN_DEVICE, makeUniqueRefName("ccn_" + bus + "_" + element));
        device.setIntAttribute(NETWORK_NUMBER, bus);
        device.setIntAttribute(MAC_ADDRESS, element);
        device.setDisplayName("(" + bus + "," + element + ")");
        CoreNode made = nodeAt(device.getPath());
        if (!(made instanceof CoreCcnHWDevice))
            throw new CoreNotFoundException(device.getPath() + " is no CCN device: its type " + CoreCcnHWDevice.NODE_TYPE_CCN_DEVICE + " is not in the device category");
        return (CoreCcnHWDevice) made;
    }

    /** The CCN devices of the group, in path order. */
    public java.util.List<CoreNode> findMyDevices() {
        java.util.List<CoreNode> devices = new java.util.ArrayList<CoreNode>();
        for (CoreNode child : getChildren()) {
            if (child instanceof CoreCcnHWDevice)
                devices.add(child);
        }
        return devices;
    }

    /** The CCN device managers (integrators) of the system: its BACnet devices that are one. */
    public static java.util.List<CoreBACnetHWDevice> getIntegrators(CoreDataSession session) {
        java.util.List<CoreBACnetHWDevice> integrators = new java.util.ArrayList<CoreBACnetHWDevice>();
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isIvuIntegrator())
                integrators.add((CoreBACnetHWDevice) device);
        }
        return integrators;
    }

    /** Whether the system has a CCN group. */
    public static boolean exists() {
        try {
            findActiveCcnGroup(CoreDataSession.getRootSession());
            return true;
        } catch (CoreNotFoundException | com.callazo.green.common.CJRuntimeException e) {
            return false;
        }
    }

    /**
     * Makes a CCN group below the site: the child "ccn" (made unique) of the group's type, shown
     * as "CCN".
     * @throws CoreNotFoundException when the node made is no CCN group (the type is not in the node type table)
     */
    public static CoreCcnGroup createCcnGroup(CoreSiteNode site) throws CoreNotFoundException {
        CoreNode group = site.createChild(NODE_TYPE_CCN_GROUP, site.makeUniqueRefName("ccn"));
        group.setDisplayName("CCN");
        CoreNode made = site.nodeAt(group.getPath());
        if (!(made instanceof CoreCcnGroup))
            throw new CoreNotFoundException(group.getPath() + " is no CCN group: its type " + NODE_TYPE_CCN_GROUP + " is not known as one");
        return (CoreCcnGroup) made;
    }

    /**
     * Makes the group reach its devices through the server's CCN/IP connection (its "~connection"
     * names it, see ConnectionStarter).
     * @throws com.callazo.green.core.comm.connection.ConnectionException when the server has no CCN/IP connection (no gateway is set up)
     */
    public void initMyConnection() throws com.callazo.green.core.comm.connection.ConnectionException {
        String lookup = com.callazo.green.core.comm.connection.ConnectionStarter.CCN_LOOKUP;
        if (ConnectionManager.getConnection(lookup) == null)
            throw new com.callazo.green.core.comm.connection.ConnectionException("The server has no CCN/IP connection: no CCN gateway is set up (setting ccn.ip.gateway)");
        com.callazo.green.core.database.CoreDatabaseServer.putNode(getPath() + "/~connection", lookup);
    }

    /**
     * The CCN/IP connection of the group.
     * @throws com.callazo.green.core.comm.connection.ConnectionException when the group names none, or a connection that is no CCN/IP connection
     */
    public Connection findMyCcnIPConnection() throws com.callazo.green.core.comm.connection.ConnectionException {
        Connection connection;
        try {
            connection = ConnectionManager.getConnection(this);
        } catch (com.callazo.green.core.comm.connection.ConnectionException e) {
            throw e;
        } catch (CJException e) {
            throw new com.callazo.green.core.comm.connection.ConnectionException(e.getMessage(), e);
        }
        if (connection.getType() != ConnectionType.CCN_IP)
            throw new com.callazo.green.core.comm.connection.ConnectionException("The connection " + connection.getName() + " of " + getPath() + " is no CCN/IP connection");
        return connection;
    }
}
