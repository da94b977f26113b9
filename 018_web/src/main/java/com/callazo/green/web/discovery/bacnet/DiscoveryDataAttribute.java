/*
 * Maps named discovery attributes to values read from a DeviceDataEntry. Each constant overrides
 * getValue to pull one field or derived value from the entry. Each constant also holds its own
 * DataAttribute, built by GenericDataAttribute.create(this) when the constant is initialised. The
 * static valueOf(DataAttribute) maps such an attribute back to its constant. Callers pick a
 * constant, or resolve one from a DataAttribute, and then call getValue with the entry being
 * shown.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.GenericDataAttribute;

public enum DiscoveryDataAttribute
{
	/**
	 * Builds a new OptimizeDownloadSettings on every call and asks it about the entry's device.
	 */
	DeBugMode{public Object getValue(DeviceDataEntry e) { return new OptimizeDownloadSettings().isDebugModeSupportedEnabled(e.getDevice()); } },
	
	State{public Object getValue(DeviceDataEntry e) { return e.getState(); }},

	/**
	 * Returns the same raw state object as State.
	 */
	StateHtml{public Object getValue(DeviceDataEntry e) { return e.getState(); }},

	Percent{public Object getValue(DeviceDataEntry e) { return e.getPercentComplete(); }},

	StateDetails{public Object getValue(DeviceDataEntry e) { return e.getStateDetails(); }},

	DeviceName{public Object getValue(DeviceDataEntry e) { return e.getDisplayName(); }},

	Model	{public Object getValue(DeviceDataEntry e) { return e.getModelName(); }},
                                                                                                
	Version	{public Object getValue(DeviceDataEntry e) { return e.getVersion(); }},

	ModelDescription{public Object getValue(DeviceDataEntry e) { return e.getModelDescription(); }},
	
	Driver{public Object getValue(DeviceDataEntry e) { return e.getDriver(); }},
	
	Bacview{public Object getValue(DeviceDataEntry e) { return e.getBacview(); }},

	View{public Object getValue(DeviceDataEntry e) { return e.getView(); }},

	DeviceDbid	{public Object getValue(DeviceDataEntry e) { return e.getDeviceDbid(); }},

	Address	{public Object getValue(DeviceDataEntry e) { return e.getAddress(); }},

	DialSetting	{public Object getValue(DeviceDataEntry e) { return e.getDialSetting(); }},

	DeviceId{public Object getValue(DeviceDataEntry e) { return e.getDeviceId(); }},

	DeviceId_IsAutoSupported{public Object getValue(DeviceDataEntry e) { return e.getDeviceId_IsAutoSupported(); }},

	/**
	 * Embedded routers get null here rather than a Boolean, so no auto-id value is reported for
	 * them.
	 */
	DeviceId_IsAuto{public Object getValue(DeviceDataEntry e) {
        // Don't return _IsAuto for Embedded Routers
        if (e.isEmbeddedRouter()) return null;
    return e.getDeviceId_IsAuto(); }},

	Network{public Object getValue(DeviceDataEntry e) { return e.getNetwork(); }},

	DisplayPath{public Object getValue(DeviceDataEntry e) { return e.getDisplayPath(); }},

	TypeIcon{public Object getValue(DeviceDataEntry e) { return e.getIcon(); }},

	DeviceAddress{public Object getValue(DeviceDataEntry e) { return e.getDeviceAddress(); }},

	MediaType{public Object getValue(DeviceDataEntry e) { return e.getMediaType(); }},

	IsProgrammable{public Object getValue(DeviceDataEntry e) { return e.isProgrammable(); }},

	IsBelowProgramLimit{public Object getValue(DeviceDataEntry e) { return e.isBelowProgramLimit();
}},

	RouterToNetworks{public Object getValue(DeviceDataEntry e) { return e.getRouterToNetworks();
}},

	IsEquipment{public Object getValue(DeviceDataEntry e) { return e.isEquipment(); }},

	/**
	 * IsNetwork and IsSite are constant false for every entry, while IsController is simply the
	 * negation of isRouter.
	 */
	IsNetwork{public Object getValue(DeviceDataEntry e) {return Boolean.FALSE; }},

	IsController{public Object getValue(DeviceDataEntry e) {return !e.isRouter(); }},

	IsRouter{public Object getValue(DeviceDataEntry e) { return e.isRouter(); }},

	IsSite{public Object getValue(DeviceDataEntry e) {return false; }},

	IsLink{public Object getValue(DeviceDataEntry e) { return e.isLink(); }},

	IsIntegrator{public Object getValue(DeviceDataEntry e) { return e.isIntegrator(); }},

	IsEmbeddedRouter{public Object getValue(DeviceDataEntry e) { return e.isEmbeddedRouter(); }},

	IsEmbeddedRouterEnabled{public Object getValue(DeviceDataEntry e) { return e.isEmbeddedRouterEnabled(); }},

	/**
	 * Reads the changing flag from the raw state rather than from a display value.
	 */
	IsChanging{public Object getValue(DeviceDataEntry e) { return e.getRawState().isChanging(); }},
	
	IsImported{public Object getValue(DeviceDataEntry e) { return e.isImported(); }},
                                                            
    /**
     * The time-master attributes only answer for BacnetDeviceDataEntry instances. Other entries
     * get false, or null for TimeMasterInterval.
     */
    IsLocalTimeMaster{public Object getValue(DeviceDataEntry e) {
        if (e instanceof BacnetDeviceDataEntry) {
            BacnetDeviceDataEntry bBDDe =(BacnetDeviceDataEntry)e;
            return bBDDe.isLocalTimeMaster();
        }
        return false; }
                         },
    IsGlobalTimeMaster{public Object getValue(DeviceDataEntry e) {
        if (e instanceof BacnetDeviceDataEntry) {
            BacnetDeviceDataEntry bBDDe =(BacnetDeviceDataEntry)e;
            return bBDDe.isGlobalTimeMaster();
        }
        return false; }
                         },
    IsTimeMasterCapable{public Object getValue(DeviceDataEntry e) {
        if (e instanceof BacnetDeviceDataEntry) {
            BacnetDeviceDataEntry bBDDe =(BacnetDeviceDataEntry)e;
            return bBDDe.isTimeMasterCapable();
        }
        return false; }
                         },

    TimeMasterInterval{public Object getValue(DeviceDataEntry e) {
        if (e instanceof BacnetDeviceDataEntry) {
            BacnetDeviceDataEntry bBDDe =(BacnetDeviceDataEntry)e;
            return bBDDe.getTimeMasterInterval();
        }
        return null; }
                         },

	DownloadOption{public Object getValue(DeviceDataEntry e) { return e.getDownloadOption(); }},

	Author {public Object getValue(DeviceDataEntry e) { return e.getEquipmentAuthor(); }},
	
	/**
	 * The return type varies. It is an Integer when no children are unimported, otherwise a
	 * String. For example, 10 devices with 3 unimported gives "7 + 3 " followed by the localized
	 * short label for NEEDS_IMPORT.
	 */
	ChildDeviceCount {public Object getValue(DeviceDataEntry e) {
        int devices = e.getChildDeviceCount();
        int unimported = e.getUnimportedChildDeviceCount();

        if(unimported > 0){
            // The locale comes from the operator of the entry's core node session, and the
            // resource is rebuilt on each call.
            PropertyResource pr = new PropertyResource(e.getCoreNode().getSession().getOperator().getUserLocale(), "network-messages");
            return (devices - unimported) + " + " + unimported + " "+pr.lookup("controller_status_short_"+UIState.NEEDS_IMPORT.getKey());
        }

        return devices;
    }},

	CoreNode {public Object getValue(DeviceDataEntry e) { return e.getCoreNode(); }};




    //#########################
    //####  Boilerplate
    private DataAttribute attr = GenericDataAttribute.create(this);

    /**
     * Returns the DataAttribute created once for this constant. valueOf relies on it being that
     * same instance.
     */
    public DataAttribute attr() {
        return attr;
    }
    
    /**
     * Matches by reference (==), so only the exact instance returned by attr() resolves. A null
     * argument throws NullPointerException, and an unmatched one throws IllegalArgumentException
     * after a linear scan of values().
     */
    public static DiscoveryDataAttribute valueOf(DataAttribute attribute) {
        if (attribute == null)
            throw new NullPointerException("Attribute is null");
        for (final DiscoveryDataAttribute discoveryAttr : values()) {
            if (discoveryAttr.attr() == attribute)
                return discoveryAttr;
        }
        throw new IllegalArgumentException("No DiscoveryDataAttribute with the specified attribute " + attribute);
    }

    /**
     * On the enums, the Javadoc will generally just document this, since this
     * is what matters.
     *
     * @param entry device node being processed
     * @return the value.
     */
    public Object getValue(DeviceDataEntry entry){
        // Default for a constant without its own body. Every constant here overrides it.
        return null;
    }
}
