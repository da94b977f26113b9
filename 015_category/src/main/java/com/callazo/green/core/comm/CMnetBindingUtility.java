package com.callazo.green.core.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.NodeAttribute;

/**
 * The CMnet side of devices reached through a CMnet router.
 */
public class CMnetBindingUtility {
    /** The attribute of a CMnet device that names its router's IP address. */
    static final NodeAttribute CMNET_ROUTER = NodeAttribute.lookup("cmnetrouter");

    private CMnetBindingUtility() {
    }

    /**
     * The IP address of the router the CMnet device is reached through.
     * @throws CJException when the device has none
     */
    public static String getCMnetRouterIpAddress(CoreHWDevice device) throws CJException {
        String address = device.getAttribute(CMNET_ROUTER, "");
        if (address.isEmpty())
            throw new CJException("No CMnet router for " + device.getPath());
        return address;
    }
}
