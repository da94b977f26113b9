/*
 * Wraps a BACnet equipment node or hardware device as a discovery data entry. It works out what
 * the discovery UI shows: state, dial setting, progress, programming limits and time-master
 * settings. It also applies edits from the UI in setAttribute, auditing most of them. Progress is
 * read from the discovery cache manager first and falls back to NetworkStatus tasks. Time-master
 * flags live as child nodes under the driver's "device/time_sync_recipients". isRecipientMaster
 * decides whether a recipient counts, and setTimeMaster adds or deletes recipients. The device id
 * and the auto-id setting are refused with error 3045 while the device's network is busy.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.ccn.DeviceIdNotUniqueException;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.utility.EquipmentInfo;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class BacnetDeviceDataEntry extends DeviceDataEntry
{
    /**
     * Net value that isRecipientMaster and setTimeMaster compare against the recipient's
     * "address/net" child; "65535" below is the global counterpart.
     */
    public static final String TIMEMASTER_NET_LOCAL = "0";
    public static final String TIMEMASTER_NET_GLOBAL = "65535";
    /**
     * Written as the "addr" of newly created recipients; it matches TIMEMASTER_ADDR_PATTERN, so
     * those recipients are recognised as masters afterwards.
     */
    public static final String TIMEMASTER_ADDR_GLOBAL = "00000000000000";

    public BacnetDeviceDataEntry(CoreBACnetEquipmentNode equipment, BacnetDiscoveryDataAccessLayer dataAccess)
    {
        super(equipment, dataAccess);
        // When the equipment has a device, a second entry is built around that device alone and
        // kept in the inherited field virtual.
        if (getDevice() != null)
            virtual = new BacnetDeviceDataEntry(getBacnetDevice(), dataAccess);
    }

    public BacnetDeviceDataEntry(CoreBACnetHWDevice device, BacnetDiscoveryDataAccessLayer dataAccess)
    {
        super(device, dataAccess);
    }


    @Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException
    {
        // Attributes whose value is not a DiscoveryDataAttribute are ignored without error.
        if (attribute.getValue() instanceof DiscoveryDataAttribute)
        {

            DiscoveryDataAttribute attrEnum = (DiscoveryDataAttribute) attribute.getValue();
            switch (attrEnum)
            {
                case DeviceName:
                    // The equipment name wins when both exist; with neither equipment nor device,
                    // nothing is set and nothing is audited.
                    if (hasEquipment()) {
                        addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                        getEquipment().setDisplayName((String) value);
                    } else if (hasDevice()) { // Only devices with no equipment can have their names set
                        addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                        getDevice().setDisplayName((String) value);
                    }
                    break;

                case DeviceId:
                    // The busy check runs before parsing, so a busy device is refused even for a
                    // malformed value; a non-numeric string then fails in Integer.parseInt with
                    // NumberFormatException.
                    if(new NetworkStatus().isMyNetworkBusy(getDevice()))
                        throw new CJException(3045, "Could not set value for " + attribute + " to " + value + " while the device is busy");
                    int instance = Integer.parseInt((String) value);
                    try
                    {
                        ServerSettings.setBACnetDeviceId(getDevice(), instance);
                        addAuditDetail("Set \"" + getDisplayPath() + "\" device id to " + value);
                    }
                    catch(DeviceIdNotUniqueException e)
                    {
                        // A duplicate id is reported to the UI as a message key rather than the
                        // core exception.
                        throw new AbstractDataSourceCallbackException("Dev_change_fail_duplicate_id");
                    }
                    break;
                case DeviceId_IsAuto:
                    if(new NetworkStatus().isMyNetworkBusy(getDevice()))
                        throw new CJException(3045, "Could not set value for " + attribute + " to " + value + " while the device is busy");
                    // Only the string "true" or Boolean.TRUE enable the setting; "TRUE", "1" or
                    // null all give false.
                    boolean auto = "true".equals(value) || Boolean.TRUE.equals(value);
                    DeviceSettings.setDeviceIdToAuto(getBacnetDevice(), auto);
                    addAuditDetail("Set \"" + getDisplayPath() + "\" auto device id to " + value);
                    break;
                case State:
                    // The value must already be a UIState, otherwise the cast throws; this change
                    // is not audited.
                    dataAccess.getDiscoveryCacheManager().setOverride(getBacnetDevice(), (UIState) value);
                    break;
                case IsLocalTimeMaster:
                     // Passing false deletes every local-net master recipient; true adds one only
                     // if none exists.
                     setTimeMaster("true".equals(value) || Boolean.TRUE.equals(value), TIMEMASTER_NET_LOCAL);
                    addAuditDetail("Set \"" + getDisplayPath() + "\" local time master to " + value);
                    break;
                case IsGlobalTimeMaster:
                     setTimeMaster("true".equals(value) || Boolean.TRUE.equals(value), TIMEMASTER_NET_GLOBAL);
                    addAuditDetail("Set \"" + getDisplayPath() + "\" global time master to " + value);
                    break;
                case TimeMasterInterval:
                    // The value must be an Integer or null; null clears the interval node.
                    setTimeMasterInterval((Integer)value);
                    addAuditDetail("Set \"" + getDisplayPath() + "\" time master interval to " + value);
                    break;
                default:
                    // Any other attribute, such as read-only status values, is rejected with error
                    // 3045.
                    throw new CJException(3045, "Could not set value for " + attribute + " to " + value + ", the value is immutable");
            }
        }
    }

    @Override
    protected String getDisplayPath()
    {
        // With SimpleNetTree, a router shows "device / equipment" or just its device name. A
        // routed device with dial "12" and equipment "AHU" shows the router path followed by "(12)
        // AHU".
        if(Feature.SimpleNetTree.isSupported() && hasDevice()) {
            if(isRouter()) {
                if(hasEquipment()) {
                    return getDevice().getDisplayName() + " / " + getEquipment().getDisplayName();
                } else
                    return getDevice().getDisplayName();
            } else if(hasEquipment()) {
                final String rotary = "(" + getDialSetting() + ") ";
                return getRouterNameAsPath() + rotary + getEquipment().getDisplayName();
            } else
                return getRouterNameAsPath() + getDevice().getDisplayName();
        } else
            return super.getDisplayPath();
    }

    @Override
    protected UIState getState()
    {
        if (dataAccess.getDiscoveryCacheManager() != null)
        {
            // The embedded-integrator check comes first so that an inactive embedded router shows
            // UNPLUGGED whatever the cached state says.
            UIState state = getRawState();
            // Don't display no-comms or needs-import on inactive embedded stuff!
            if (isEmbeddedRouter() && isIntegrator() && !isEmbeddedCommEnabled())
                return UIState.UNPLUGGED;
            else if (state.isOk()) {
                // An OK router with no child devices is shown as needing discovery instead.
                if(isRouterNeedingDiscovery())
                    return UIState.NEEDS_DISCOVERY;
            } else if (state == UIState.BLANK_MODULE && !Feature.AddEquipment.isSupported())
                return UIState.CONFIRMED;
            else if (state == UIState.NEEDS_IMPORT && isRouterNeedingDiscovery())
                return UIState.NEEDS_DISCOVERY;
            else if (state == UIState.NO_COMM && !isEmbeddedCommEnabled())
                return UIState.UNPLUGGED;
            // Every case not overridden above falls through to the raw cached state.
            return state;
        }
        // Without a cache manager there is no state to report.
        return UIState.UNKNOWN;
    }

    private boolean isRouterNeedingDiscovery() {
        // Applies only when the feature is on and the node is a plain router (not an integrator or
        // equipment) with zero child devices.
        return Feature.RouterDiscovery.isSupported() && isRouter() && !isIntegrator() && !isEquipment() && getChildDeviceCount() < 1;
    }

    @Override
    protected int getPercentComplete()
    {
        // The cached UI data is preferred; NetworkStatus is asked only when the cache has no entry
        // for this device.
        if (hasDevice() && dataAccess.getDiscoveryCacheManager() != null)
        {
            UIDeviceData data = dataAccess.getDiscoveryCacheManager().getCachedData(getBacnetDevice());
        	if(data != null)
        		return data.getPercent();
        	else
        		return getPercentCompleteDirectly();
        }
        // Entries without a device, or with no cache manager, always report 0.
        return 0;
    }   
    /**
     * Asks for the equipment's task first and then the device's task; a missing task moves on to
     * the next lookup, ending at 0.
     */
    private int getPercentCompleteDirectly()
    {
        // A NetworkTaskNotFoundException here is swallowed so the device lookup below is still
        // tried.
        try {
            if (hasEquipment())
                return new NetworkStatus().getTaskFor(getEquipment()).getPercent();
        } catch (NetworkTaskNotFoundException ignored) {}
        try {
            if (!hasDevice())
                return 0;
            return new NetworkStatus().getTaskFor(getDevice()).getPercent();
        } catch (NetworkTaskNotFoundException ignored) {}
        return 0;
    }

    public boolean isEmbeddedCommEnabled()
    {
        if (!hasDevice())
            return false;
        CoreNode router = getDevice();
        // For a non-router device, the router node is taken to be the grandparent of the device.
        if (!isRouter())
            router = getDevice().getParent().getParent();
        // An absent property, or any value other than "false", counts as enabled.
        return !"false".equals(ChangeProperty.USB_COMM_ENABLED.getProperty(router));
    }

    @Override
    public boolean isEmbeddedRouterEnabled()
    {
        if (!hasDevice())
            return false;
        CoreNode router = getDevice();
        // Same router lookup as isEmbeddedCommEnabled, reading the router-enabled property
        // instead.
        if (!isRouter())
            router = getDevice().getParent().getParent();
        return !"false".equals(ChangeProperty.USB_ROUTER_ENABLED.getProperty(router));
    }

    @Override
    protected String getDialSetting()
    {
        if (!hasDevice())
            return null;
        // Integrators report "(bus,element)". Equipment uses its own CCN address; the bare device
        // uses bus 0 with its element number, so element 5 gives "(0,5)". A CJException yields
        // "(?,?)".
        if (isIntegrator())
        {
            //special casing for Integrator: return bus and element like OPEN would with MAC address
            try
            {
                CcnAddress addr = null;
                if(isEquipment())
                    addr = getBACnetEquipment().getCcnAddress();
                else
                    addr = new CcnAddress(0, getBacnetDevice().getCCNElementNumber());
                return "(" + addr.getBus() + "," + addr.getElement() + ")";
            } catch (CJException e)
            {
                return "(?,?)";
            }
        }
        else if (isRouter())
        {
            // With auto device ids, a router that has equipment always shows dial "0".
            if(hasEquipment() && Feature.AutoDeviceId.isSupported()) {
                return "0";
            } else {
                String dialSetting = getDevice().getAttribute(CoreNode.ROTARY_ADDRESS);
                // An embedded router without a rotary attribute also shows "0"; other routers may
                // return null.
                if (dialSetting == null && isEmbeddedRouter())
                    return "0";
                return dialSetting;
            }
        }
        else
        {
            // Non-router devices use their MAC address attribute as the dial setting.
            return getDevice().getAttribute(CoreNode.MAC_ADDRESS);
        }
    }

    @Override
    protected boolean isProgrammable()
    {
    	// Only imported devices can be programmable. Links are excluded unless LinkingRouter is
    	// supported; otherwise the driver must allow more than one control program.
    	if(hasDevice() && isImported()){
    		if(!Feature.LinkingRouter.isSupported() && isLink()){
    			return false;
    		}
    		else
                try {
                    // A driver lookup failure is treated as not programmable.
                    return getDevice().getDriver().getDriverMaxCps() > 1;
                } catch (CJException e) {
                    return false;
                }
    	}
    	else
    		return false;
    }

    @Override
    protected boolean isBelowProgramLimit()
    {
        if(!Feature.AddEquipment.isSupported())
            return false;
        if(hasDevice() && isImported())
            try
            {
                // Compares the number of children of type 2 with the driver's maximum; for
                // example, 3 children against a maximum of 4 gives true.
                return getDevice().getChildrenByType((short) 2).size() <
                        getDevice().getDriver().getDriverMaxCps();
            } catch (CJException e) {
                return false;
            }
        else
            return false;
    }
    
    @Override
    protected boolean isIntegrator()
    {
        if (!hasDevice())
            return false;
        return getBacnetDevice().isIvuIntegrator();
    }
    
    @Override
    protected boolean isLink()
    {
        if (!hasDevice())
            return false;
        return getBacnetDevice().isIvuOpenLink();
    }


    @Override
    protected boolean isEmbeddedRouter()
    {
        // Embedding must be supported. Which check applies then depends on the configured embedded
        // driver type: a CCN gateway integrator for CCN, or an embedded open router for OPEN.
        if (!hasDevice() || !Feature.Embedding.isSupported())
            return false;
        ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType();
        if (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN && getBacnetDevice().isIvuIntegrator())
        {
            try
            {
                return getBacnetDevice().isCCNGateway();
            }
            catch (CJException e)
            {
                // A failing gateway check counts as not embedded.
                return false;
            }
        }
        else if (embeddedDriverType == ServerSettings.EmbeddedDriverType.OPEN)
        {
            return getBacnetDevice().isEmbeddedIvuOpenRouter();
        }
        else
        {
            return false;
        }
    }

    @Override
    protected boolean isImported()
    {
        // Imported means the device is not flagged as not uploaded; getDriver and getBacview below
        // return "" until then.
        return !getDevice().isNotUploaded();
    }
    
    @Override
    protected int getUnimportedChildDeviceCount()
    {
    	if(isEquipment()){
    		return 0;
    	}
        int count = 0;
        // Counts, across each network under this router, the device children that are not
        // imported; integrators and equipment report 0.
        if (isRouter() && !isIntegrator()) {
            List<DataEntry> networks = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.NETWORKS);
            // The filter matches entries that pass DEVICES and fail IMPORTED.
            Predicate filter = new AndPredicate(BacnetDiscoveryDataAccessLayer.DEVICES, new NotPredicate(BacnetDiscoveryDataAccessLayer.IMPORTED));
            for (DataEntry network : networks)
                count += dataAccess.getFilteredChildren(network, filter).size();
        }
        return count;
    }

    @Override
    protected int getChildDeviceCount()
    {
    	if(isEquipment()){
            return 0;
        }
        else if(isIntegrator()){
        	// Integrator equipment is counted by distinct CCN address, so three equipment entries
        	// at two addresses give 2.
        	Set<CcnAddress> uniqueAddresses = new HashSet<CcnAddress>();
        	List<BacnetDeviceDataEntry> equipment = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.EQUIPMENT);
            for(BacnetDeviceDataEntry eq : equipment) {
                CcnAddress ccnAddr = SetupTreeHelper.getAddress(eq.getEquipment());
                uniqueAddresses.add(ccnAddr);
            }
        	return uniqueAddresses.size();
        }
        else{
            return super.getChildDeviceCount();
        }
    }

    @Override
    protected String getDriver()
    {
    	if(!isImported()) {
    		return "";
    	}
        else
    		return super.getDriver();
    }
    
    @Override
    protected String getBacview() {
    	if(!isImported()) {
    		return "";
    	}
        else
    		return super.getBacview();
    }
    
    @Override
    protected boolean getDeviceId_IsAutoSupported()
    {
        try  
        {
            // Support is judged only by whether the auto-id scheme node can be read; the value
            // itself is discarded.
            getBacnetDevice().getAutoDeviceIdSchemeNode().getValueString();
            return true;
        }
        catch (CJException e)
        {
            return false;
        }
    }
    
    @Override
    protected boolean getDeviceId_IsAuto()
    {
    	if (!hasDevice())
    		return false;
    	try
        {
            String value = getBacnetDevice().getAutoDeviceIdSchemeNode().getValueString();
            // Only the value "1" means auto; null or any other string gives false.
            return Boolean.valueOf("1".equals(value));
        }
        catch (CJException e)
        {
            return false;
        }
    }

    @Override
    protected String getVersion()
    {
        if (hasEquipment())
            return new EquipmentNodeHelper(getEquipment()).getVersion();
        return "";
    }

    protected boolean isLocalTimeMaster(){
        if (hasDevice())
            try {
                // True as soon as any recipient qualifies as a local master; a driver lookup
                // failure gives false.
                List<CoreNode> recipients = getDevice().getDriver().evalToNode("device/time_sync_recipients").getChildren();
                for (CoreNode recipient : recipients) {
                    if (isRecipientMaster(recipient, TIMEMASTER_NET_LOCAL))
                        return true;
                }
            } catch (CJException e) { /* Return false below */ };
        return false;
    }

    /**
     * Matches an empty string or a string of zeros only, such as "000".
     */
    public static final Pattern TIMEMASTER_ADDR_PATTERN = Pattern.compile("^0*$");
    protected boolean isGlobalTimeMaster(){
        if (hasDevice())
            try {
                // Same scan as isLocalTimeMaster, using the global net value.
                List<CoreNode> recipients = getDevice().getDriver().evalToNode("device/time_sync_recipients").getChildren();
                for (CoreNode recipient : recipients) {
                    if (isRecipientMaster(recipient, TIMEMASTER_NET_GLOBAL))
                        return true;
                }
            } catch (CJException e) { /* Return false below */ };
        return false;
    }

    private boolean isRecipientMaster(CoreNode recipient, String masterType) {
        try{
            // Disabled recipients (value not "1") never count as masters.
            if(!"1".equals(recipient.getValueString()))
                return false;
            String net = recipient.getChild("address").getChild("net").getValueString();
            String addr = recipient.getChild("address").getChild("addr").getValueString();
            // A missing addr is treated like an all-zero one.
            boolean isGlobalAddr = addr == null || TIMEMASTER_ADDR_PATTERN.matcher(addr).matches();
            if (!masterType.equals(net) || !isGlobalAddr)
                return false;
            else
                return true;
        } catch (CoreNotFoundException e) {
            // A recipient lacking the address, net or addr child is not a master.
            return false;
        }
    }

    /**
     * Enabling keeps the first matching recipient or adds one; disabling deletes every matching
     * recipient. Core errors reach the caller; a partly configured new recipient is removed.
     */
    private void setTimeMaster(boolean timeMaster, String masterType) throws CJException
    {
        if (hasDevice())
        {
            CoreNode recipientsNode = getDevice().getDriver().evalToNode("device/time_sync_recipients");
            List<CoreNode> recipients = recipientsNode.getChildren();
            CoreNode wildCardedRecipient = null;
            // When disabling, the loop keeps going rather than breaking, so each matching
            // recipient is removed.
            for (CoreNode recipient : recipients) {
                if (!isRecipientMaster(recipient, masterType))
                    continue;
                // We have found a time-master recipient:
                if (timeMaster) {
                    wildCardedRecipient = recipient;
                    break;
                } else {
                    recipient.delete();
                }
            }
            if (!timeMaster || wildCardedRecipient != null)
                return; // Recipient was found and disabled - or already exists.
            // Otherwise, create a new wildcard recipient for this net
            CoreNode cloneNode = recipientsNode.getCoreNodeAttribute(CoreNode.DEFINITION).getChild("member");
            try {
                // The reference name is made unique so the clone does not collide with existing
                // recipients.
                String cloneRefName = recipientsNode.makeUniqueRefName(cloneNode.getReferenceName());
                wildCardedRecipient = cloneNode.clone(recipientsNode, cloneRefName);

                // Sets exactly the values isRecipientMaster checks: enabled "1", the requested
                // net, and an all-zero addr with len "0".
                wildCardedRecipient.setValueString("1");
                wildCardedRecipient.getChild("address").getChild("net").setValueString(masterType);
                wildCardedRecipient.getChild("address").getChild("len").setValueString("0");
                wildCardedRecipient.getChild("address").getChild("addr").setValueString(TIMEMASTER_ADDR_GLOBAL);
            } catch (CJException e) {
                if (wildCardedRecipient != null)
                    wildCardedRecipient.delete();
                // Every CJException from cloning or setting values is reported with this message,
                // keeping the original as the cause.
                throw new CJException("Invalid reference name: " + e.getMessage(), e);
            }
        }
    }

    protected Integer getTimeMasterInterval(){
        if (hasDevice())
            try {
                // Returns null for an unset value or a CJException; a non-numeric value still
                // throws NumberFormatException from parseInt.
                CoreNode intervalNode = getDevice().getDriver().evalToNode("timemaster/ustimesynchintervalmin");
                if(intervalNode.getValueString() == null)
                    return null;
                return Integer.parseInt(intervalNode.getValueString());
            } catch (CJException e) { /* Return null below */ };
        return null;
    }

    private void setTimeMasterInterval(Integer value) throws CJException
    {
        if (hasDevice())
        {
            // A driver lookup failure propagates to setAttribute, so no audit detail is added.
            CoreNode intervalNode = getDevice().getDriver().evalToNode("timemaster/ustimesynchintervalmin");
            if(value != null)
                intervalNode.setValueString(value.toString());
            else
                intervalNode.setValueString(null);
        }
    }

    protected boolean isTimeMasterCapable(){
        if (hasDevice())
        {
            try {
                // Capability only means the recipients node resolves; its children are not
                // inspected.
                getDevice().getDriver().evalToNode("device/time_sync_recipients").getChildren();
                return true;
            } catch (CJException e) { /* Return false below */ };
        }
        return false;
    }

    @Override
    protected CoreHWDevice.DownloadOptionSetting getDownloadOption()
    {
        if (hasDevice())
            return getDevice().getDownloadOptionSetting();
        // Entries without a device report MARKER.
        return CoreHWDevice.DownloadOptionSetting.MARKER;
    }

    @Override
    protected String getEquipmentAuthor()
    {
        try {
            // Invalid equipment info falls back to the inherited author lookup.
            if (hasEquipment())
                return new EquipmentNodeHelper(getEquipment()).getEquipmentInfo().getAuthorName();
        } catch (EquipmentInfo.InvalidEquipmentException e) {
            // Do nothing to fall through to super()
        }
        return super.getEquipmentAuthor();
    }

    /**
     * These casts assume the entry was built from BACnet types, which both constructors guarantee
     * for the values they pass in.
     */
    private CoreBACnetEquipmentNode getBACnetEquipment() {
        return (CoreBACnetEquipmentNode) getEquipment();
    }
    private CoreBACnetHWDevice getBacnetDevice()
    {
        return (CoreBACnetHWDevice) getDevice();
    }
}
