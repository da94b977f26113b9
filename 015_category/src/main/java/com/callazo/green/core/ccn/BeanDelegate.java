package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

/**
 * Describes the database's CCN devices and equipment as discovery describes what it finds (a
 * DiscoveredDevice), so that both can be listed and compared alike.
 */
public class BeanDelegate {
    /** The CCN device node: its address (bus and element), dbid, name and model number. */
    public DiscoveredDevice collectDeviceInfo(CoreHWDevice device) {
        DiscoveredDevice bean = new DiscoveredDevice();
        if (device instanceof CoreCcnHWDevice) {
            bean.setBus(((CoreCcnHWDevice) device).getBusNumber());
            bean.setElement(((CoreCcnHWDevice) device).getMacAddress());
        } else {
            bean.setBus(device.getIntAttribute(CoreNodeConstants.NETWORK_NUMBER, -1));
            bean.setElement(device.getIntAttribute(CoreNodeConstants.MAC_ADDRESS, -1));
        }
        bean.setDbid(device.getDbidObject());
        bean.setDeviceName(device.getDisplayName());
        bean.setModelInternal(device.getAttribute(CoreNodeConstants.MODEL_NUMBER, ""));
        return bean;
    }

    /**
     * The equipment of a CCN device: the device's description with the equipment's dbid, display
     * name, location (its parent's path) and model number (the device's when the equipment has none).
     * An equipment with a CCN address of its own (see SetupTreeHelper) keeps that address.
     */
    public DiscoveredDevice collectEquipmentInfo(CoreEquipmentNode equipment, DiscoveredDevice deviceBean) {
        DiscoveredDevice bean = new DiscoveredDevice();
        CcnAddress address = SetupTreeHelper.getAddress(equipment);
        bean.setBus(address.getBus() >= 0 ? address.getBus() : deviceBean == null ? -1 : deviceBean.getBus());
        bean.setElement(address.getElement() >= 0 ? address.getElement() : deviceBean == null ? -1 : deviceBean.getElement());
        if (deviceBean != null) {
            bean.setDbid(deviceBean.getDbid());
            bean.setDeviceName(deviceBean.getDeviceName());
            bean.setDefaultModel(deviceBean.getDefaultModel());
        }
        bean.setEquipmentDbid(equipment.getDbidObject());
        bean.setEqDisplayNameInternal(equipment.getDisplayName());
        String model = equipment.getAttribute(CoreNodeConstants.MODEL_NUMBER, "");
        bean.setModelInternal(model.isEmpty() && deviceBean != null ? deviceBean.getModel() : model);
        CoreNode parent = equipment.getParent();
        if (parent != null)
            bean.setGeoGqlLocInternal(parent.getPath());
        return bean;
    }
}
