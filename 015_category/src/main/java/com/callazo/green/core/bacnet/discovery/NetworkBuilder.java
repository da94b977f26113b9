package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.utility.CloneNodeHelper;

/**
 * Places what discovery finds in the geographic tree: the equipment of each BACnet network goes
 * into an area of its own (an area whose network number attribute is the network's), made from the
 * area template when there is none yet.
 */
public class NetworkBuilder {
    static final String AREA_TEMPLATE = "/defs/core/new_area";

    private NetworkBuilder() {
    }

    /**
     * The area of the network the device is on.
     * @throws CJException when there is none and it cannot be made
     */
    public static CoreNode findArea(CoreHWDevice device, int networkNumber) throws CJException {
        CoreNode geo = device.getSession().getSystemLocation();
        String number = String.valueOf(networkNumber);
        for (CoreNode child : geo.getChildren()) {
            if (number.equals(child.getAttribute(CoreNodeConstants.NETWORK_NUMBER, null)))
                return child;
        }
        CoreNode area = CloneNodeHelper.createChildByClone(geo, AREA_TEMPLATE, "network_" + networkNumber, true);
        area.setDisplayName("Network " + networkNumber);
        area.setAttribute(CoreNodeConstants.NETWORK_NUMBER, number);
        return area;
    }
}
