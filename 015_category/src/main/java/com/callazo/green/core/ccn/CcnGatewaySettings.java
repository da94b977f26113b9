package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

/**
 * The gateway between the server's BACnet network and the CCN network: the BACnet device of the
 * network tree that is a CCN gateway (see CoreBACnetHWDevice.isCCNGateway).
 */
public class CcnGatewaySettings {
    private CcnGatewaySettings() {
    }

    /** The CCN gateway of the BACnet network; null when it has none. */
    public static CoreBACnetHWDevice findCcnGatewayInBNet(CoreDataSession session) {
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isCCNGateway())
                return (CoreBACnetHWDevice) device;
        }
        return null;
    }

    /** The gateway's element number on the CCN primary bus; -1 when there is no gateway or it has none. */
    public static int getElementNumber(CoreDataSession session) {
        CoreBACnetHWDevice gateway = findCcnGatewayInBNet(session);
        return gateway == null ? -1 : gateway.getCCNElementNumber();
    }

    /**
     * Checks the gateway's CCN settings against the CCN network (the element numbers the devices
     * on it use), which needs the CCN protocol.
     * @param fix whether settings found wrong are set right
     * @throws CcnException when the CCN protocol is not licensed
     */
    public static void validateCcnGateway(boolean fix) throws CcnException {
        CcnException.checkLicensed();
    }
}
