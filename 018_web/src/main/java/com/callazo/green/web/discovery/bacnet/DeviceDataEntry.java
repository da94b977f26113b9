/*
 * An abstract row model for the BACnet discovery view that wraps a hardware device, an equipment
 * node, or both. Attribute reads go through DiscoveryDataAttribute, which calls back into this
 * entry's protected getters. Identity, path, name and icon prefer the equipment, while address,
 * network, driver and model data come from the device. Cached state, state details and discovered
 * addresses come from the data access layer's DeviceDiscoveryCacheManager. Subclasses supply
 * setAttribute and getState and may override the many default flags and values.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.io.File;
import java.util.List;
import java.util.Set;

public abstract class DeviceDataEntry implements DataEntry {
    protected BacnetDiscoveryDataAccessLayer dataAccess;

    /**
     * Set only by subclasses; isVirtual reports whether it is non-null.
     */
    protected DeviceDataEntry virtual;
    private CoreHWDevice device;
    private CoreEquipmentNode equipment;

    protected DeviceDataEntry(CoreEquipmentNode equipment, BacnetDiscoveryDataAccessLayer dataAccess) {
        this.equipment = equipment;
        // If no device is found for the equipment, device stays null and the entry is
        // equipment-only.
        try {
            device = (CoreHWDevice) equipment.findMyDevice();
        } catch (CoreNotFoundException ignored) {
        }
        this.dataAccess = dataAccess;
    }

    protected DeviceDataEntry(CoreHWDevice device, BacnetDiscoveryDataAccessLayer dataAccess) {
        this.device = device;
        this.dataAccess = dataAccess;
    }

    public static DataAttribute findAttribute(String attrName) {
        return DiscoveryDataAttribute.valueOf(attrName).attr();
    }

    public Object getAttribute(DataAttribute attribute) {
        // Attributes whose value is not a DiscoveryDataAttribute read as null.
        if (attribute.getValue() instanceof DiscoveryDataAttribute) {
            return ((DiscoveryDataAttribute) attribute.getValue()).getValue(this);
        }
        return null;
    }

    protected void addAuditDetail(String auditDetails) {
        // Equipment-only entries never write audit details, because the audit log is reached
        // through the device's session.
        if (hasDevice() && this.getDevice().getSession().getAuditLog() != null) {
            this.getDevice().getSession().getAuditLog().addDetail(auditDetails);
        }
    }

    public abstract void setAttribute(DataAttribute name, Object value) throws CJException;

    protected UIState getRawState() {
        // Stays UNKNOWN when the entry has neither equipment nor device. Equipment state wins when
        // both are present.
        UIState state = UIState.UNKNOWN;
        if (hasEquipment()) {
            state = dataAccess.getDiscoveryCacheManager().getCachedState(getEquipment());

        } else if (hasDevice()) {
            state = dataAccess.getDiscoveryCacheManager().getCachedState(getDevice());
        }
        return state;
    }

    protected abstract UIState getState();

    protected Object getStateDetails() {
        UIState state = getRawState();
        // Details exist only for custom-error states and are looked up by device, even when the
        // state itself came from the equipment.
        if (state.isCustomError() && dataAccess.getDiscoveryCacheManager() != null) {
            return dataAccess.getDiscoveryCacheManager().getCachedStateDetails(getDevice());
        }
        return null;
    }

    public DataAccessLayer getDataAccessLayer() {
        return dataAccess;
    }

    public Object getId() {
        // Expects at least one of equipment or device to be set; getPath follows the same rule.
        if (hasEquipment()) {
            return equipment.getDbidObject();
        }
        return device.getDbidObject();
    }

    public String getPath() {
        if (hasEquipment()) {
            return equipment.getPath();
        }
        return device.getPath();
    }

    public DataEntry getVirtualEntry() {
        return virtual;
    }

    public boolean hasAttribute(DataAttribute attribute) {
        // Any Throwable from the lookup means the attribute is not supported.
        try {
            DiscoveryDataAttribute.valueOf(attribute);
            return true;
        } catch (Throwable exception) {
            return false;
        }
    }

    public boolean isVirtual() {
        return virtual != null;
    }

    protected boolean hasEquipment() {
        return equipment != null;
    }

    protected CoreEquipmentNode getEquipment() {
        return equipment;
    }

    protected boolean hasDevice() {
        return device != null;
    }

    protected CoreHWDevice getDevice() {
        return device;
    }

    protected String getDisplayName() {
        if (hasEquipment()) {
            return equipment.getDisplayName();
        }
        if (hasDevice()) {
            return device.getDisplayName();
        }
        return null;
    }

    protected String getDisplayPath() {
        // With SimpleNetTree, the path is the router name prefix from getRouterNameAsPath followed
        // by the device name. Otherwise the equipment path at depth 4 is used, or else the device
        // path at depth 3.
        if (Feature.SimpleNetTree.isSupported() && hasDevice()) {
            return getRouterNameAsPath() + " / " + getDevice().getDisplayName();
        }
        if (hasEquipment()) {
            return getEquipment().getDisplayPath(4);
        } else if (hasDevice()) {
            return getDevice().getDisplayPath(3);
        }
        return "";
    }

    protected String getRouterNameAsPath() {
        // A router names itself. A device below a router is recognised by checking its
        // grandparent, the router above the device's network. Any other device gets an empty
        // prefix.
        if (isRouter()) {
            return device.getDisplayName() + " / ";
        } else if (isRouter(device.getParent().getParent())) {
            return device.getParent().getParent().getDisplayName() + " / ";
        }
        return "";
    }


    protected String getIcon() {
        if (hasEquipment()) {
            return Icon.getIconUrl(equipment);
        } else if (hasDevice()) {
            return Icon.getIconUrl(device);
        }
        return null;
    }

    protected int getPercentComplete() {
        return 0;
    }

    protected CoreNode getCoreNode() {
        if (hasEquipment()) {
            return equipment;
        }
        return device;
    }

    protected String getDialSetting() {
        return getAddress();
    }

    protected String getAddress() {
        if (!hasDevice()) {
            return null;
        }

        // a node without an address shows the one discovery found the device at (none for a device it did not find)
        DeviceDiscoveryCacheManager cache = dataAccess.getDiscoveryCacheManager();
        // The condition parses as (has MAC attribute || no cache) ? null : cached data. So a
        // stored MAC attribute always takes precedence, and the discovered address is used only
        // when the cache knows the device.
        UIDeviceData found = device.hasAttribute(CoreNode.MAC_ADDRESS) || cache == null ? null : cache.getCachedData(device);
        return found == null ? device.getAttribute(CoreNode.MAC_ADDRESS) : CJCommUtility.createSimpleMacAddressString(found.getMacAddress(), found.getMediaType());
    }

    public DeviceAddress getDeviceAddress() {
        return getDeviceAddress(getDevice());
    }

    public static DeviceAddress getDeviceAddress(CoreHWDevice device) {
        CoreNode node = device.getParent();
        // Returns null when the device's parent is not a network, so no address can be formed.
        if (node instanceof CoreNetwork) {
            return new DeviceAddress(((CoreNetwork) node).getNetworkNumber(), device.getDeviceNumber());
        }
        return null;
    }

    protected String getNetwork() {
        if (!hasDevice()) {
            return null;
        }
        // Assumes the device's parent is a CoreNetwork; getMediaType relies on the same cast.
        return String.valueOf(((CoreNetwork) device.getParent()).getNetworkNumber());
    }

    protected String getDriver() {
        if (!hasDevice()) {
            return null;
        }
        return getDevice().getDriver().getDefinitionName();
    }

    protected String getBacview() {
        if (!hasDevice()) {
            return null;
        }
        // Returns an empty string when the device has no screen file, which tells it apart from
        // the null returned for an entry with no device.
        File screen = ScreenFileHelper.getScreenFile(getDevice());
        if (screen != null) {
            return screen.getName();
        }
        return "";
    }

    protected String getView() {
        if (hasEquipment()) {
            // Joins at most three view names, each with FileHelper.removeExtension applied, in the
            // set's iteration order. The ", ... " suffix is added only when the set holds more
            // than three; for example, five views give three names followed by ", ... ".
            StringBuilder builder = new StringBuilder();
            int count = 0;
            Set<ActionSetFileInfo> downloadableViews = ActionSetFileManager.getDownloadableViews(equipment);
            for (ActionSetFileInfo view : downloadableViews) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(FileHelper.removeExtension(view.getFile()));
                if (++count >= 3) {
                    break;
                }

            }
            if (downloadableViews.size() > 3) {
                builder.append(", ... ");
            }

            return builder.toString();
        }

        return "";
    }

    protected String getDeviceDbid() {
        if (hasDevice()) {
            return device.getDbidObject().toString();
        }
        return null;
    }

    protected String getDeviceId() {
        if (!hasDevice()) {
            return null;
        }
        return String.valueOf(device.getDeviceNumber());
    }

    protected boolean getDeviceId_IsAuto() {
        return false;
    }

    protected boolean getDeviceId_IsAutoSupported() {
        return false;
    }

    protected String getVersion() {
        return "";
    }

    protected boolean isEquipment() {
        return hasEquipment();
    }

    protected boolean isRouter() {
        if (!hasDevice()) {
            return false;
        }
        return isRouter(device);
    }

    protected MediaType getMediaType() {
        if (hasDevice()) {
            return ((CoreNetwork) this.getDevice().getParent()).getMediaType();
        }
        return null;
    }

    protected boolean isRouter(CoreNode device) {
        // Type 233 counts as a router unless ConditionCheck classes it as a UNI device; types 231
        // and 305 always count.
        if (device.getNodeType() == 233) {
            return !isUNI(device);
        }
        return device.getNodeType() == 231 ||
                device.getNodeType() == 305;
    }

    protected boolean isUNI(CoreNode device) {
        return ConditionCheck.isUniDevice(device);
    }

    protected boolean isIntegrator() {
        return false;
    }

    protected boolean isLink() {
        return false;
    }

    protected boolean isEmbeddedRouter() {
        return false;
    }

    public boolean isEmbeddedRouterEnabled() {
        return false;
    }

    /**
     * Defaults to true, so getDeviceDefinition tries the stored definition path before falling
     * back to the model name.
     */
    protected boolean isImported() {
        return true;
    }

    protected boolean isProgrammable() {
        return false;
    }

    protected boolean isBelowProgramLimit() {
        return false;
    }

    protected int getUnimportedChildDeviceCount() {
        return 0;
    }

    protected int getChildDeviceCount() {
        // Sums the filtered devices across every filtered network below a router; non-routers
        // report 0.
        if (isRouter()) {
            int count = 0;
            List<DataEntry> networks = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.NETWORKS);
            for (DataEntry network : networks) {
                count += dataAccess.getFilteredChildren(network, BacnetDiscoveryDataAccessLayer.DEVICES).size();
            }
            return count;
        }
        return 0;
    }

    protected CoreHWDevice.DownloadOptionSetting getDownloadOption() {
        return CoreHWDevice.DownloadOptionSetting.MARKER;
    }

    protected String getEquipmentAuthor() {
        return null;
    }

    protected String getRouterToNetworks() {
        // For example, subnetworks 10 and 20 give "10, 20". A router with no subnetworks gives "",
        // and a non-router or device-less entry gives null.
        if (hasDevice() && isRouter()) {
            CoreNetwork[] networks = WebBacnetDiscovery.getSubNetworks(device);
            String networkString = null;
            for (CoreNetwork network : networks) {
                if (networkString == null) {
                    networkString = String.valueOf(network.getNetworkNumber());
                } else {
                    networkString += ", " + network.getNetworkNumber();
                }
            }
            return networkString == null ? "" : networkString;
        }
        return null;
    }

    protected String getModelName() {
        if (!hasDevice()) {
            return null;
        }
        String model = device.getAttribute(CoreNode.MODEL_NAME);
        return model == null ? "" : model;
    }

    protected String getModelDescription() {
        if (!hasDevice()) {
            return "";
        }

        // A known, non-user-defined definition supplies its node's display name. Any lookup
        // failure falls through to the model name prefixed with "*", so a model "X" shows as "*X".
        // A missing model gives "".
        try {
            DeviceDefinition definition = getDeviceDefinition();
            if (definition.isKnown() && !definition.isUserDefined()) {
                try {
                    return definition.getNode(device.getSession()).getDisplayName();
                } catch (CoreNotFoundException ignored) {
                }
            }
        } catch (CoreNotFoundException ignored) {
        }

        String model = device.getAttribute(CoreNode.MODEL_NAME);
        return model == null ? "" : "*" + model;
    }

    private DeviceDefinition getDeviceDefinition() throws CoreNotFoundException {
        DeviceDefinition definition = null;
        String model = device.getAttribute(CoreNode.MODEL_NAME);
        // A failed path lookup is swallowed; the model-name lookup can then throw
        // CoreNotFoundException to the caller.
        try {
            if (this.isImported()) {
                definition = DeviceDefinition.getDefinitionByPath(device.getAttribute(CoreNode.DEFINITION));
            }
        } catch (CoreNotFoundException ignored) {
        }

        if (definition == null) {
            return DeviceDefinition.getDefinitionForModelName(model);
        } else {
            return definition;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality requires the same concrete class and null-safe equal device and equipment. An
        // equipment entry therefore never equals its device-only virtual entry. hashCode combines
        // the same two fields with 31, so the two methods stay consistent.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceDataEntry that = (DeviceDataEntry) o;

        if (device != null ? !device.equals(that.device) : that.device != null) return false;
        if (equipment != null ? !equipment.equals(that.equipment) : that.equipment != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = device != null ? device.hashCode() : 0;
        result = 31 * result + (equipment != null ? equipment.hashCode() : 0);
        return result;
    }
}
