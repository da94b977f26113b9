package com.callazo.green.controller.proxy;

import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * What the built-in gateway of a controller appliance is set up as at its first start (the
 * startup form's embedOption): a BACnet router (the open protocol), a CCN gateway, or a BACnet
 * router with CCN through an integrator at another address.
 */
public enum PrebuildConfiguration {
    Internal_Open(false, true, false),
    Internal_Ccn(true, false, true),
    Internal_Open_External_Ccn(false, true, true);

    private final boolean internalCcn;
    private final boolean internalBacnet;
    private final boolean usesCcn;

    PrebuildConfiguration(boolean internalCcn, boolean internalBacnet, boolean usesCcn) {
        this.internalCcn = internalCcn;
        this.internalBacnet = internalBacnet;
        this.usesCcn = usesCcn;
    }

    public boolean isInternalCcn() {
        return internalCcn;
    }

    public boolean isInternalBacnet() {
        return internalBacnet;
    }

    public boolean usesCcn() {
        return usesCcn;
    }

    /**
     * @return the configuration the database holds: without a CCN gateway the open one; with the
     *         built-in gateway as CCN gateway the internal CCN one; else CCN through an integrator
     */
    public static PrebuildConfiguration getCurrentConfiguration(CoreDataSession cs) {
        CoreBACnetHWDevice gateway;
        try {
            gateway = CcnGatewaySettings.findCcnGatewayInBNet(cs);
        } catch (CoreNotFoundException e) {
            return Internal_Open;
        }
        String builtIn = new CvuSettings().getGatewayAddress();
        if (builtIn.length() > 0 && builtIn.equals(gateway.getAttribute(CoreNode.MAC_ADDRESS))) {
            return Internal_Ccn;
        }
        return Internal_Open_External_Ccn;
    }
}
