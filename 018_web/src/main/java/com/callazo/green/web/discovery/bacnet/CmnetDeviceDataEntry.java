/*
 * A DeviceDataEntry for CMnet equipment and hardware devices that supplies the discovery view's
 * name edits, state, download progress, dial setting and address. An entry built from equipment
 * whose device can be found also holds a second, device-only entry as its virtual entry. Router
 * devices get a fixed dial setting and an address built from the CMnet router address, while other
 * devices use the base class address.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.data.DataAttribute;

public class CmnetDeviceDataEntry extends DeviceDataEntry {

    public CmnetDeviceDataEntry(CoreCMnetEquipmentNode equipment, BacnetDiscoveryDataAccessLayer dataAccess) {
        super(equipment, dataAccess);
        if (hasDevice()) {
            // The device constructor never creates a virtual entry of its own, so the nesting
            // stops at one level.
            virtual = new CmnetDeviceDataEntry(getCmnetDevice(), dataAccess);
        }
    }

    public CmnetDeviceDataEntry(CoreCMnetHWDevice device, BacnetDiscoveryDataAccessLayer dataAccess) {
        super(device, dataAccess);
    }

    @Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException {
        // Only DeviceName is handled; every other attribute is ignored. When the entry has
        // equipment, only the equipment is renamed, even if a device also exists. A value that is
        // not a String throws ClassCastException. The audit line is written only when a device is
        // present and its session has an audit log.
        if (attribute.getValue() instanceof DiscoveryDataAttribute) {
            if ((DiscoveryDataAttribute) attribute.getValue() == DiscoveryDataAttribute.DeviceName) {
                if (hasEquipment()) {
                    addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                    getEquipment().setDisplayName((String) value);
                } else if (hasDevice()) {
                    addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                    getDevice().setDisplayName((String) value);
                }
            }
        }
    }

    @Override
    protected UIState getState() {
        return this.getRawState();
    }

    @Override
    protected int getPercentComplete() {
        // Progress is the percent of the device's current network task; with no task the entry
        // reports 0.
        try {
            NetworkStatus status = new NetworkStatus();
            NetworkTask task = status.getTaskFor(this.getDevice());
            return task.getPercent();
        }
        catch (NetworkTaskNotFoundException e) {
            return 0;
        }
    }

    @Override
    protected String getDialSetting() {
        if (this.hasDevice()) {
            if(this.isRouter()) return "1";
            // Calls super.getAddress() directly, so a non-router's dial setting skips the router
            // handling in this class's getAddress.
            return super.getAddress();
        }
        return null;
    }

    @Override
    protected String getAddress(){
        try {
            // The router address is formatted as a BACnet/IP MAC string; a CJException yields
            // null.
            if(this.isRouter()) {
                return CJCommUtility.createSimpleMacAddressString(CMnetBindingUtility.getCMnetRouterIpAddress(this.getDevice()), MediaType.BACNET_IP);
            }
            return super.getAddress();
        } catch (CJException e) {
            // no address available
        }
        return null;
    }

    protected CoreCMnetHWDevice getCmnetDevice() {
        // Throws ClassCastException if the device is not a CoreCMnetHWDevice.
        return (CoreCMnetHWDevice)getDevice();
    }

    protected CoreCMnetEquipmentNode getCmnetEquipment() {
        return (CoreCMnetEquipmentNode)getEquipment();
    }
}
