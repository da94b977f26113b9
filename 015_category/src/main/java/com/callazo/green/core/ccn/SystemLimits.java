package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;

/**
 * Checks a system against its licensed limits.
 */
public class SystemLimits {
    private SystemLimits() {
    }

    /**
     * Counts the hardware devices of the system (all devices below the network, routers and the
     * devices behind them included) against the licence's device limit (Feature.SystemDeviceLimit).
     */
    public static SystemLimitsCheckResult check(CoreNetwork network) {
        int count = 0;
        for (CoreNode device : CoreHWDevice.getAllDevices(network.getSession())) {
            if (network.isAncestorOf(device))
                count++;
        }
        return new SystemLimitsCheckResult(new SystemLimitsCheckResult.LimitCheck(count, Feature.SystemDeviceLimit.intValue()));
    }
}
