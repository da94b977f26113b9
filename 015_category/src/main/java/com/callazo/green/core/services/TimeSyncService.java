package com.callazo.green.core.services;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sets the clocks of field devices to the server's: a BACnet TimeSynchronization with the
 * server's local date and time goes to each device. A location (or a node above it) whose
 * "~timesyncdisabled" is "true" takes no time sync unless it is forced.
 */
public class TimeSyncService {
    private static final NodeAttribute TIMESYNC_DISABLED = NodeAttribute.lookup("timesyncdisabled");
    private static final String DEVICE_ID_CHILD = "~deviceid";

    private TimeSyncService() {
    }

    /** A time sync that could not be sent, or was not allowed. */
    public static class TimeSyncException extends CJException {
        public TimeSyncException(String message) {
            super(message);
        }
    }

    /**
     * Time-syncs the device the location lies in, or else every BACnet device at or below it.
     * @param user  the user asking
     * @param force whether a disabled time sync is sent all the same
     * @throws TimeSyncException    when time sync is disabled there, there is no device or a device could not be reached
     * @throws CoreNotFoundException when a device has no connection point
     */
    public static void execTimeSync(UserSession user, CoreNode location, boolean force) throws TimeSyncException, CoreNotFoundException {
        if (!force) {
            for (CoreNode node = location; node != null; node = node.getParent()) {
                if (node.getBooleanAttribute(TIMESYNC_DISABLED))
                    throw new TimeSyncException("Timesync is disabled at " + node.getFullPath());
            }
        }
        List<CoreBACnetHWDevice> devices = new ArrayList<CoreBACnetHWDevice>();
        try {
            CoreNode device = location.findMyDevice();
            if (device instanceof CoreBACnetHWDevice)
                devices.add((CoreBACnetHWDevice) device);
        } catch (CoreNotFoundException e) {
            collectDevices(location, devices);
        }
        if (devices.isEmpty())
            throw new TimeSyncException("No BACnet devices to timesync at " + location.getFullPath());

        StringBuilder failed = new StringBuilder();
        for (CoreBACnetHWDevice device : devices) {
            device.findMyConnectionPoint();
            ConnectionSession session = null;
            try {
                session = ConnectionManager.connectTo(device);
                if (device.hasAttribute(CoreNode.MAC_ADDRESS))
                    StaticBindingUtility.addBindingIfNecessary(session.getConnection(), device);
                RPUtility.processorOf(session.getConnection()).getClientHelper()
                        .sendTimeSynchronization(RPUtility.parseObjectId(device.getDeviceId()), new CJTimeStamp(new Date()), false);
            } catch (CJException | CommException e) {
                failed.append(failed.length() == 0 ? "" : "; ").append(device.getFullPath()).append(": ").append(e.getMessage());
            } finally {
                if (session != null)
                    session.disconnect();
            }
        }
        if (failed.length() > 0)
            throw new TimeSyncException("Timesync failed for " + failed);
    }

    /**
     * The server based time sync: every BACnet device of the network tree (/trees/network) takes
     * the server's time. What cannot be sent is logged as an error of the user's session.
     * @param user  the user asking
     * @param force whether a disabled time sync is sent all the same
     */
    public static void execTimeSync(UserSession user, boolean force) {
        try {
            CoreNode network = com.callazo.green.core.data.CoreDataSession.getRootSession().getExpectedNode("/trees/network");
            execTimeSync(user, network, force);
        } catch (CJException e) {
            user.logError(2000, e.getMessage(), false);
        }
    }

    private static void collectDevices(CoreNode node, List<CoreBACnetHWDevice> devices) {
        for (CoreNode child : node.getChildren()) {
            if (child instanceof CoreBACnetHWDevice)
                devices.add((CoreBACnetHWDevice) child);
            else
                collectDevices(child, devices);
        }
    }
}
