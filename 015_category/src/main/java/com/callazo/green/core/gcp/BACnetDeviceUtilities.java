package com.callazo.green.core.gcp;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

/**
 * Device operations on a BACnet device over a connection: restarting it with ReinitializeDevice.
 * The device is addressed by its device id; a device with a MAC address in the database is bound
 * to it first, others are looked for with Who-Is.
 */
public class BACnetDeviceUtilities {
    /** ReinitializeDevice states. */
    static final int COLD_START = 0;
    static final int WARM_START = 1;

    protected final Connection connection;

    protected BACnetDeviceUtilities(Connection connection) {
        this.connection = connection;
    }

    /** The utilities for the device: Mpx utilities for a device reached the Mpx way. */
    public static BACnetDeviceUtilities createUtility(Connection connection, CoreHWDevice device) {
        return device.isAccessTypeMpx() ? new MpxDeviceUtilities(connection) : new BACnetDeviceUtilities(connection);
    }

    /** Cold-starts the device (its programs start from their initial state). */
    public void coldStartModule(CoreHWDevice device, String password) throws ConnectionException {
        reinitialize(device, COLD_START, password);
    }

    /** Warm-starts the device (its programs go on from their stored state). */
    public void warmStartModule(CoreHWDevice device, String password) throws ConnectionException {
        reinitialize(device, WARM_START, password);
    }

    private void reinitialize(CoreHWDevice device, int state, String password) throws ConnectionException {
        try {
            int devid = RPUtility.parseObjectId(device.getDeviceId());
            if (device.hasAttribute(CoreNode.MAC_ADDRESS))
                StaticBindingUtility.addBindingIfNecessary(connection, device);
            RPUtility.processorOf(connection).getClientHelper().reinitializeDevice(devid, state, password);
        } catch (CommException e) {
            throw new ConnectionException("Reinitialize of " + device + " failed: " + e.getMessage(), e);
        } catch (CJException e) {
            throw new ConnectionException("Reinitialize of " + device + " failed: " + e.getMessage(), e);
        }
    }
}
