package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.HashSet;

/**
 * A CCN device manager (integrator): a BACnet device that reaches CCN devices; the CCN equipment
 * it controls is its equipment children, each with a CCN address (see SetupTreeHelper).
 */
public class IvuIntegrator {
    private final CoreBACnetHWDevice device;

    public IvuIntegrator(CoreBACnetHWDevice device) {
        this.device = device;
    }

    /** Whether a download (a network task) runs for the device manager: it downloads its CCN equipment then. */
    public boolean isDownloading(CoreDataSession session) {
        try {
            CoreNode node = session.getCorrespondingCoreNode(device);
            return node instanceof com.callazo.green.core.data.CoreHWDevice
                    && new com.callazo.green.core.download.impl.NetworkStatus().isDeviceBusy((com.callazo.green.core.data.CoreHWDevice) node);
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return false;
        }
    }

    /** The device manager's own CCN address: its bus ("ccnbus", 0 when unset) and element number. */
    public CcnAddress getCcnAddress() {
        return new CcnAddress(device.getIntAttribute(SetupTreeHelper.CCN_BUS, 0), device.getCCNElementNumber());
    }

    /**
     * The CCN addresses of the equipment the device manager controls; equipment without an address
     * is left out.
     * @throws CJException when the device manager is no longer in the database
     */
    public HashSet<CcnAddress> getCcnDevicesForDeviceManager(CoreDataSession session) throws CJException {
        HashSet<CcnAddress> addresses = new HashSet<CcnAddress>();
        for (CoreNode child : session.getCorrespondingCoreNode(device).getChildren()) {
            if (!(child instanceof CoreEquipmentNode))
                continue;
            CcnAddress address = SetupTreeHelper.getAddress((CoreEquipmentNode) child);
            if (address.getBus() >= 0 && address.getElement() >= 0)
                addresses.add(address);
        }
        return addresses;
    }
}
