package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Debug mode of a controller: its downloads carry the debug information of its control programs.
 * Only programmable (BACnet) controllers support it; the choice is kept in the device's attribute
 * "debugmode".
 */
public class OptimizeDownloadSettings {
    static final NodeAttribute DEBUG_MODE = NodeAttribute.lookup("debugmode");

    public boolean isDebugModeSupported(CoreNode device) {
        return device instanceof CoreBACnetHWDevice;
    }

    public boolean isDebugMode(CoreNode device) {
        return device.getBooleanAttribute(DEBUG_MODE);
    }

    /** Whether the device supports debug mode and has it on. */
    public boolean isDebugModeSupportedEnabled(CoreNode device) {
        return isDebugModeSupported(device) && isDebugMode(device);
    }

    public void setDebugMode(CoreNode device, boolean debugMode) {
        if (!isDebugModeSupported(device))
            return;
        device.setBooleanAttribute(DEBUG_MODE, debugMode);
    }
}
