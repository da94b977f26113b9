package com.callazo.green.core.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * The settings of the controller appliance's built-in BACnet router (its open router device), and
 * how devices get their BACnet device ids.
 */
public class DeviceSettings {
    private final CoreBACnetHWDevice openRouter;

    private DeviceSettings(CoreBACnetHWDevice openRouter) {
        this.openRouter = openRouter;
    }

    /**
     * The settings of the built-in router of the network tree.
     * @throws CoreNotFoundException when the network tree has no built-in router
     */
    public static DeviceSettings getSettings(CoreDataSession session) throws CoreNotFoundException {
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isEmbeddedIvuOpenRouter())
                return new DeviceSettings((CoreBACnetHWDevice) device);
        }
        throw new CoreNotFoundException("The network tree has no built-in router");
    }

    /** The built-in router's device node. */
    public CoreNode getOpenRouterNode() {
        return openRouter;
    }

    /**
     * Sets whether the device's id is chosen automatically (its driver's device id scheme 1) or
     * set by hand (0).
     * @throws CJException when the device's driver has no device id scheme
     */
    public static void setDeviceIdToAuto(CoreBACnetHWDevice device, boolean auto) throws CJException {
        device.getAutoDeviceIdSchemeNode().setValueString(auto ? "1" : "0");
    }
}
