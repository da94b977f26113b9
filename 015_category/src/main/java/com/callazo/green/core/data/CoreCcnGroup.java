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
    CoreCcnGroup(CoreDataSession session, String path) {
        super(session, path);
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

    /**
     * The CCN/IP connection of the group.
     * @throws CJException when the group names none, or a connection that is no CCN/IP connection
     */
    public Connection findMyCcnIPConnection() throws CJException {
        Connection connection = ConnectionManager.getConnection(this);
        if (connection.getType() != ConnectionType.CCN_IP)
            throw new CJException("The connection " + connection.getName() + " of " + getPath() + " is no CCN/IP connection");
        return connection;
    }
}
