/*
 * Binds the fields of one configuration page for a single tree node (equipment, area or device) to
 * Value holders, each keyed by an EquipmentField constant, and applies the user's edits to the
 * node tree. The constructor classifies the node and seeds the holders for that kind with init, so
 * each holder starts unchanged. setValue stores proposed text and sets a pending-change flag. The
 * first validate call after that applies every changed holder in a fixed order, behind busy checks
 * and audit logging. commit then accepts each field and may restart the integrator connection. The
 * expected call order per round is setValue, validate, commit. Shared state is the binder map, the
 * pending-change flag and the restart request.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.bacnet.discovery.NetworkBuilder;
import com.callazo.green.core.ccn.CVuDiscovery;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJShowActionInfoVersionMismatchException;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentInfo;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.AffectState;
import com.callazo.green.web.util.DriverUploadFileInfo;
import com.callazo.green.web.util.NotifyUserException;
import com.callazo.green.web.util.ProgramUploadFileInfo;
import com.callazo.green.web.util.ScreenFileUploadFileInfo;
import com.callazo.green.web.util.ViewFileUpdateHelper;
import com.callazo.green.web.util.ViewsUploadFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every entry point resolves the association's expression with EquipmentField.valueOf, so each
 * expression must be the exact name of an enum constant; Enum.valueOf throws
 * IllegalArgumentException for any other string.
 */
public class ConfigPageValueBinder extends ValueBinder implements NoCoreNodeValueBinder,
        NoCoreNodeNumberRestriction, Committer {

    private static final CJTrace trace = new CJTrace(ConfigPageValueBinder.class);

    /**
     * Shared static callback whose updateViewInfo has an empty body, so calling it has no effect.
     */
    protected static ViewHelper.ViewInfoUpdateInterface updateInterface = new ViewHelper.ViewInfoUpdateInterface() {
                public void updateViewInfo() {
         }};
    /**
     * Maps page fields to their holders. A field absent from the map, such as bacnetDevice on a
     * CCN page or the bus, element, associate and ivuLink fields on a BACnet page, makes getValue
     * and getProposedValue return null and makes setValue drop the input.
     */
    private Map<EquipmentField, Value> binderTable = new HashMap<EquipmentField, Value>();
    /**
     * Set by validate once a new device instance number is stored; commit reads it, restarts the
     * integrator connection, and clears it.
     */
    private boolean requestBACnetIPConnectionRestart = false;
    /**
     * The node the page edits; all apply methods read from and write to it.
     */
    private CoreNode locationNode;
    /**
     * The same node cast to CoreEquipmentNode, assigned only when the node is classified as
     * equipment; otherwise it stays null.
     */
    private CoreEquipmentNode equipmentNode;
    /**
     * Replaced on each getWapViewDef call for equipment or area nodes; the "default" branch of
     * applyViewDefinition removes views through whatever manager that last call left here.
     */
    ActionSetFileManager fileManager;
        /**
         * Constant names double as association expressions. The *_change_all entries hold an
         * AffectState name that chooses how many nodes an edit reaches; the other entries hold
         * node settings.
         */
        public enum EquipmentField {
        program,
        driver,
        bacview,
        lvl5ViewDefInstance,
        wapViewDefInstance,
        program_change_all,
        driver_change_all,
        bacview_change_all,
        lvl5_change_all,
        wap_change_all,
        view_change_all,
        referenceName,
        locDisplayName,
        altIcon,
        definitionReferenceName,
        associate,
        busNumber,
        elementNumber,
        ivuLink,
        bacnetDevice,
        deviceInstance,
        debugMode,
        userCreated,
        requires_change_reason
    }

    /**
     * The short passed to each Value is the data type that setupAssociation copies onto the
     * association; the change-all holders receive AffectState.ONE's name only when the node kind
     * uses them.
     */
    private Value programChangeAllBinder = new Value((short) 14);
    private Value driverChangeAllBinder = new Value((short) 14);
    private Value bacviewChangeAllBinder = new Value((short) 14);
    private Value lvl5ChangeAllBinder = new Value((short) 14);
    private Value wapChangeAllBinder = new Value((short) 14);
    private Value viewChangeAllBinder = new Value((short) 14);
    private Value programDefBinder = new Value((short) 14);
    private Value driverDefBinder = new Value((short) 14);
    private Value bacviewDefBinder = new Value((short) 14);
    private Value lvl5ViewDefBinder = new Value((short) 14);
    private Value wapViewDefBinder = new Value((short) 8);
    private Value refNameBinder = new Value((short) 8);
    private Value locDisplayNameBinder = new Value((short) 8);
    private Value altIconBinder = new Value((short) 8);
    private Value defRefNameBinder = new Value((short) 8);
    private Value associateBinder = new Value((short) 1);
    private Value busNumberBinder = new Value((short) 4);
    private Value elementNumberBinder = new Value((short) 4);
    private Value ivuLinkBinder = new Value((short) 14);
    private Value bacnetDeviceBinder = new Value((short) 8);
    private Value deviceInstanceBinder = new Value((short) 4);
    private Value userCreatedBinder = new Value((short) 1);
    private Value debugModeBinder = new Value((short) 1);
    private Value requiresChangeReason = new Value((short) 1);
    /**
     * Set once by the constructor from the node's type codes and category; the seeding, apply and
     * lookup methods branch on these flags.
     */
    boolean isEquipmentNode;
    boolean isDeviceNode;
    boolean isAreaNode;
    boolean isCCN = true;
    /**
     * Stays true when the device lookup in the constructor fails, so a node with no resolvable
     * device keeps its fields writable.
     */
    boolean downloadable = true;
    boolean isNotUploaded = false;

    /**
     * Registers the holders, then seeds those that match the node kind with its current settings.
     * The blocks below are separate ifs, so a node that passes more than one kind test runs each
     * matching block. A node that passes none gets only the defaults and a trace error.
     */
    public ConfigPageValueBinder(CoreNode node, boolean isCCN) {
        this.isCCN = isCCN;
        // set up value binders
        binderTable.put(EquipmentField.program_change_all, programChangeAllBinder);
        binderTable.put(EquipmentField.driver_change_all, driverChangeAllBinder);
        binderTable.put(EquipmentField.bacview_change_all, bacviewChangeAllBinder);
        binderTable.put(EquipmentField.lvl5_change_all, lvl5ChangeAllBinder);
        binderTable.put(EquipmentField.wap_change_all, wapChangeAllBinder);
        binderTable.put(EquipmentField.view_change_all, viewChangeAllBinder);
        binderTable.put(EquipmentField.program, programDefBinder);
        binderTable.put(EquipmentField.driver, driverDefBinder);
        binderTable.put(EquipmentField.bacview, bacviewDefBinder);
        binderTable.put(EquipmentField.lvl5ViewDefInstance, lvl5ViewDefBinder);
        binderTable.put(EquipmentField.wapViewDefInstance, wapViewDefBinder);
        binderTable.put(EquipmentField.referenceName, refNameBinder);
        binderTable.put(EquipmentField.locDisplayName, locDisplayNameBinder);
        binderTable.put(EquipmentField.altIcon, altIconBinder);
        binderTable.put(EquipmentField.definitionReferenceName, defRefNameBinder);
        binderTable.put(EquipmentField.deviceInstance, deviceInstanceBinder);
        binderTable.put(EquipmentField.debugMode, debugModeBinder);
        binderTable.put(EquipmentField.userCreated, userCreatedBinder);
        binderTable.put(EquipmentField.requires_change_reason, requiresChangeReason);
        // Default for pages whose node is not equipment, which never refresh this holder.
        userCreatedBinder.init(false);

        // CCN pages address equipment by bus and element or by an ivuLink; BACnet pages name a
        // device path instead.
        if (isCCN) {
            binderTable.put(EquipmentField.associate, associateBinder);
            // True selects the bus/element address mode and false selects the ivuLink mode, as
            // validate and applyCcnProgramDefinition read it.
            associateBinder.init(true);
            binderTable.put(EquipmentField.busNumber, busNumberBinder);
            binderTable.put(EquipmentField.elementNumber, elementNumberBinder);
            binderTable.put(EquipmentField.ivuLink, ivuLinkBinder);
        } else {
            binderTable.put(EquipmentField.bacnetDevice, bacnetDeviceBinder);
        }

        locationNode = node;
        // The node type codes and category bit decide which seeding, apply and lookup paths apply
        // to this node.
        isEquipmentNode = (locationNode.getNodeType() == 207 || locationNode.getNodeType() == 302);
        isAreaNode = (locationNode.getNodeType() == 9 || (locationNode.getNodeType() == 5 && locationNode.getTreeType() == 1));
        isDeviceNode = locationNode.isInCategory(4096);

        // Only a trace entry is written here; equipmentNode stays null and the holders keep the
        // defaults set above.
        if (!isEquipmentNode && !isAreaNode && !isDeviceNode) {
            // Fail to attach location
            if (trace.on) {
                trace.error("Association made for non are or equipment node type-" + locationNode.toString());
            }
        } else {
            // if node is equipment type
            if (isEquipmentNode) {
                equipmentNode = (CoreEquipmentNode) node;
                // Program edits start out affecting just this node until the page changes the
                // change-all choice.
                programDefBinder.init(getProgramDef());
                programChangeAllBinder.init(AffectState.ONE.name());

                // The debug-mode holder is seeded only when the device supports it; a missing
                // device leaves it unseeded and gives no error.
                try {
                    CoreHWDevice device = (CoreHWDevice) equipmentNode.findMyDevice();
                    OptimizeDownloadSettings optimize = new OptimizeDownloadSettings();
                    if (optimize.isDebugModeSupported(device)) {
                        debugModeBinder.init(optimize.isDebugMode(device));
                    }
                } catch (CoreNotFoundException e) {
                    // nothing to do, can't find the associated device
                }

                if (isCCN) {
                    // A bus or element of -1 marks an absent address part and is shown as empty
                    // text.
                    CcnAddress ccnDevAddress = SetupTreeHelper.getAddress(equipmentNode);
                    int bus = ccnDevAddress.getBus();
                    int element = ccnDevAddress.getElement();

                    busNumberBinder.init((bus == -1 ? "" : String.valueOf(bus)));
                    elementNumberBinder.init((element == -1 ? "" : String.valueOf(element)));

                    // With no address at all, the equipment may still reach a device through an
                    // ivuLink, so finding one selects link mode and stores its path. With no
                    // device, address mode is kept and the link is empty. Example: bus 3 and
                    // element 12 give "3" and "12", associate true, and an empty link.
                    if (bus == -1 && element == -1) {
                        try {
                            CoreNode link = equipmentNode.findMyDevice();
                            associateBinder.init(false);
                            ivuLinkBinder.init(link.getPath());
                        } catch (CoreNotFoundException e) {
                            associateBinder.init(true);
                            ivuLinkBinder.init("");
                        }
                    } else {
                        associateBinder.init(true);
                        ivuLinkBinder.init("");
                    }
                } else {
                    // A BACnet equipment shows its device's path and instance number; with no
                    // device, the path is empty and the instance holder is left unseeded.
                    try {
                        CoreHWDevice device = (CoreHWDevice) equipmentNode.findMyDevice();
                        bacnetDeviceBinder.init(String.valueOf(device.getPath()));
                        deviceInstanceBinder.init(String.valueOf(device.getDeviceNumber()));
                    } catch (CoreNotFoundException e) {
                        bacnetDeviceBinder.init("");
                    }
                }
                defRefNameBinder.init(getDefRefName());
                EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentNode);
                userCreatedBinder.set(helper.isUserCreated());
            }

            // if node is device type
            if (isDeviceNode) {
                // The node is cast to CoreHWDevice here, and the other device paths make the same
                // assumption.
                CoreHWDevice device = (CoreHWDevice) node;
                bacviewDefBinder.init(getBacview());
                driverDefBinder.init(getDriverDef());

                locDisplayNameBinder.init(node.getDisplayName());
                deviceInstanceBinder.init(String.valueOf(device.getDeviceNumber()));

                // Driver and screen-file edits default to affecting only this device.
                driverChangeAllBinder.init(AffectState.ONE.name());
                bacviewChangeAllBinder.init(AffectState.ONE.name());

                OptimizeDownloadSettings optimize = new OptimizeDownloadSettings();
                if (optimize.isDebugModeSupported(device)) {
                    debugModeBinder.init(optimize.isDebugMode(device));
                }
            }
            // if node is equipment or area type
            if (isEquipmentNode || isAreaNode) {
                refNameBinder.init(node.getReferenceName());
                locDisplayNameBinder.init(node.getDisplayName());
                altIconBinder.init(node.getAttribute(CoreNodeConstants.ALT_ICON));

                lvl5ViewDefBinder.init(getLvl5ViewDef());
                wapViewDefBinder.init(getWapViewDef());

                lvl5ChangeAllBinder.init(AffectState.ONE.name());
                wapChangeAllBinder.init(AffectState.ONE.name());
                viewChangeAllBinder.init(AffectState.ONE.name());
            }

            // Asks the device helper whether the control program may change and whether the device
            // is not yet uploaded. Any exception, including a missing device or a device that is
            // not a CoreBACnetHWDevice, leaves downloadable true and isNotUploaded false.
            if (isEquipmentNode || isDeviceNode) {
                try {
                    DeviceNodeHelper devHelper = new DeviceNodeHelper((CoreBACnetHWDevice) node.findMyDevice());
                    downloadable = devHelper.canChangeControlProgram();
                    isNotUploaded = devHelper.isNotUploaded();
                } catch (Exception exception) {
                    downloadable = true;
                }
            }
        }
    }

    // Should not set values if controller does not support download
    public boolean isDownloadable() {
        // Fixed at construction; setupAssociation uses it to decide which fields are read-only.
        return downloadable;
    }

    public boolean isNotUploaded() {
        // False unless the device helper reported otherwise during construction.
        return isNotUploaded;
    }

    /**
     * Returns the authors whose permission markers fail the download check on the node's device,
     * as text from MpxPermissionHandler; an empty string means no device was found.
     */
    public String getAuthorsPreventingDownload() {
        try {
            MpxPermissionHandler handler = new MpxPermissionHandler();
            return handler.getFailedPermissionAuthors((CoreBACnetHWDevice) locationNode.findMyDevice(), PermissionsType.PermitDownload);
        } catch (CoreNotFoundException e) {
            return("");
        }
    }

    /**
     * Reads the author name from the equipment info and returns an empty string when the helper
     * reports invalid equipment.
     */
    public String getAuthor() {
        try {
            return (new EquipmentNodeHelper(equipmentNode).getEquipmentInfo().getAuthorName());
        } catch (EquipmentInfo.InvalidEquipmentException e) {
            return("");
        }
    }

    /**
     * Stores the proposal in the field's holder; an unregistered field is ignored. potentialChange
     * is set in every case, so the next validate call runs the full apply pass.
     */
    public void setValue(Association assoc, String value) throws CJException {
        Value binderDelegate = binderTable.get(EquipmentField.valueOf((((SingleValuedAssociation) assoc).getExpression())));
        if (binderDelegate != null) {
            binderDelegate.set(value);
        }
        potentialChange = true;
    }

    // For validation we need to capture the proposed value from the text box
    public String getProposedValue(Association assoc) {
        // After setValue this returns the proposed text instead of the node's value, which lets
        // validation see what the user typed.
        Value binderDelegate = binderTable.get(EquipmentField.valueOf(((SingleValuedAssociation) assoc).getExpression()));
        if (binderDelegate != null) {
            return binderDelegate.getStr();
        }
        return null;
    }

    /**
     * Definition and view fields are refreshed from the node until the user edits them, while
     * every other field returns its stored text. Example: if another session renames the program
     * definition and this holder is unchanged, the new name appears; after setValue("x"), "x" is
     * returned.
     */
    public String getValue(Association assoc) {
        EquipmentField field = EquipmentField.valueOf(((SingleValuedAssociation) assoc).getExpression());
        Value binderDelegate = binderTable.get(field);

        if (binderDelegate != null) {
            switch (field) {
                case program:
                    return updateValue(binderDelegate, getProgramDef());
                case driver:
                    return updateValue(binderDelegate, getDriverDef()); 
                case bacview:
                    return updateValue(binderDelegate, getBacview()); 
                case lvl5ViewDefInstance:
                    return updateValue(binderDelegate, getLvl5ViewDef());
                case wapViewDefInstance:
                    return updateValue(binderDelegate, getWapViewDef());
                case definitionReferenceName:
                    return updateValue(binderDelegate, getDefRefName());
                case requires_change_reason:
                    return updateValue(binderDelegate, getRequiresChangeReason());
                default:
                    return binderDelegate.getStr();
            }
        }

        return null;
    }
    // Refreshes the value from the node as long as it has not been changed, so that
    // any change from the original value can still be detected.
    private String updateValue(Value valueObject, String value) {
        if (!valueObject.changed()) {
            valueObject.init(value);
        }
        return valueObject.getStr();
    }

    // nodes specific methods
    private String getProgramDef() {
        // Gives null for area and device nodes, so their program field shows nothing.
        if (isEquipmentNode) {
            return equipmentNode.getDefinitionName();
        }
        return null;
    }

    /**
     * Returns the same equipment definition name as getProgramDef; null for non-equipment nodes.
     */
    private String getDefRefName() {
        if (isEquipmentNode) {
            return equipmentNode.getDefinitionName();
        }
        return null;
    }

    /**
     * Returns null when the device has no screen file name; otherwise returns the screen file's
     * path made relative by ScreenFileHelper.
     */
    private String getBacview() {
        if (isDeviceNode) {
            CoreHWDevice deviceNode = (CoreHWDevice) locationNode;
            if (deviceNode.getScreenFileName().equals("")) {
                return null;
            }
            return ScreenFileHelper.createRelativePath(ScreenFileHelper.getScreenFile(deviceNode));
        }
        return null;
    }

    /**
     * Only device nodes have a driver; every other kind gives null.
     */
    private String getDriverDef() {
        if (isDeviceNode) {
            CoreHWDevice device = (CoreHWDevice) locationNode;
            return device.getDriver().getDefinitionName();
        }
        return null;
    }

    /**
     * Uses the single attached view key when the helper reports one. When none is reported, an
     * area returns the literal "default", which applyViewDefinition treats as removing views, and
     * equipment returns null.
     */
    private String getLvl5ViewDef() {
        if (isEquipmentNode || isAreaNode) {
            String viewKey = ViewFileUpdateHelper.getSingleAttachedViewKey(locationNode);
            if (viewKey != null) return viewKey;
            if (isAreaNode) {
            	return "default";
            }
        }
        return null;
    }
    
    /**
     * Builds its own local manager instead of touching the fileManager field, and returns the file
     * names of the attached lvl5 views in the order the helper lists them.
     */
    public List<String> getAllLvl5ViewNames(){
    	ActionSetFileManager fileManager = new ActionSetFileManager(locationNode);
    	List<ActionSetFileInfo> fileInfoList = ViewFileUpdateHelper.getAttachedViewFilesByUiType(fileManager, ViewFileUpdateHelper.UiType.lvl5);
    	List<String> fileNameList = new ArrayList<String>();
    	for (ActionSetFileInfo fileInfo: fileInfoList){
    		String name = fileInfo.getFile().getName();
    		fileNameList.add(name);
    	}
    	return fileNameList;
    }
    
    /**
     * Joins items with ", " and no trailing separator. Example: ["a", "b"] gives "a, b"; an empty
     * list gives "".
     */
    public String getCommaSeparatedList(List<String> list){
    	StringBuffer buff = new StringBuffer();
    	boolean isFirst = true;
    	for (String item: list){
    		if(!isFirst){
    			buff.append(", ");
    		}
    		buff.append(item);
    		isFirst = false;
    	}
    	return buff.toString();
    }

    /**
     * Also refreshes the fileManager field as a side effect. A key is returned only when exactly
     * one wap view is attached; zero or several attached views give null.
     */
    private String getWapViewDef() {
        if (isEquipmentNode || isAreaNode) {
        	fileManager = new ActionSetFileManager(locationNode);
            List attachedFilesList = ViewFileUpdateHelper.getAttachedViewFilesByUiType(fileManager, ViewFileUpdateHelper.UiType.wap);
            if (attachedFilesList.size() == 1) {
                ActionSetFileInfo latestFileInfo = (ActionSetFileInfo) attachedFilesList.get(0);
                return ViewFileUpdateHelper.getViewKey(latestFileInfo);
            } 
        }
        return null;
    }

    /**
     * Raised by setValue and cleared in validate's finally block, so the apply pass runs once per
     * round of edits.
     */
    private boolean potentialChange = false;

    /**
     * The first call after edits applies all changed holders at once, whichever association is
     * being validated. Later calls only report the stored validity flag of their own field. Each
     * apply step marks its holder invalid before it runs and valid after, so a step that throws
     * leaves the flag false and its field is reported as failed.
     */
    public ValidationDetails validate(Association assoc, String value) {
        // Although all fields are saved as marked as dirty at this point,
        // only changes initiated here cause change to take effect.
        if (potentialChange) {
            // Gateway element numbers are checked only when discovery is idle and the feature is
            // supported; a failure here is logged and does not stop validation.
            if (isCCN) {
                try {
                    if (!CVuDiscovery.isDiscoveryInProgress(locationNode.getSession().getUserSession())
                            && Feature.CcnDiscovery.isSupported()) {
                        CcnGatewaySettings.validateCcnGateway(false);
                    }
                } catch (CJException e) {
                    CoreProduct.logFault("Failed to fix up ccn gateway element numbers for config page", e);
                }
            }
            // A busy equipment or device returns the localized failure before the try block.
            // potentialChange is therefore not cleared, and the next validate call retries the
            // whole pass.
            boolean isBusy = false;
            if (isEquipmentNode && new NetworkStatus().isEquipmentBusy((CoreEquipmentNode) locationNode)) {
                isBusy = true;
            } else if (isDeviceNode && new NetworkStatus().isDeviceBusy((CoreHWDevice) locationNode)) {
                isBusy = true;
            }

            if (isBusy) {
                PropertyResource staticText = new PropertyResource(locationNode.getSession().getOperator().getUserLocale(), "StaticText");
                return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
            }

            try {
                // Debug mode is written to the device immediately through
                // OptimizeDownloadSettings; an unsupported device is skipped without error, and a
                // missing device is only traced.
                if (debugModeBinder.changed() && (isEquipmentNode || isDeviceNode)) {
                    try {
                        CoreHWDevice device = null;
                        if (isEquipmentNode) {
                            device = (CoreHWDevice) equipmentNode.findMyDevice();
                        } else {
                            device = (CoreHWDevice) locationNode;
                        }
                        OptimizeDownloadSettings optimize = new OptimizeDownloadSettings();
                        if (optimize.isDebugModeSupported(device)) {
                            debugModeBinder.setValid(false);
                            optimize.setDebugMode(device, debugModeBinder.getBool());
                            debugModeBinder.setValid(true);
                        }
                    } catch (CoreNotFoundException e) {
                        if (trace.on) trace.error("Exception while changing Debug Mode", e);
                    }
                }
                // Address checks run before any change is applied. Every step shares one try, so
                // the first exception skips all later steps, while changes made before it remain
                // in place. Example: an out-of-range bus number stops the name, program and view
                // changes.
                if (isEquipmentNode) {
                    if (isCCN) {
                        validateAssociate();
                        // In address mode, each part is range-checked on its own, then the pair is
                        // checked against the gateway's element number. In link mode, only a
                        // non-null link is required.
                        if (associateBinder.getBool()) {
                            if (elementNumberBinder.changed() || busNumberBinder.changed()) {
                                elementNumberBinder.setValid(false);
                                validateAddressPart(elementNumberBinder);
                                elementNumberBinder.setValid(true);
                                busNumberBinder.setValid(false);
                                validateAddressPart(busNumberBinder);
                                elementNumberBinder.setValid(false);
                                validateBusAndElement();
                                elementNumberBinder.setValid(true);
                                busNumberBinder.setValid(true);
                            }
                        } else {    // validate ivulink
                            if (ivuLinkBinder.changed()) {
                                ivuLinkBinder.setValid(false);
                                validateIvuLink();
                                ivuLinkBinder.setValid(true);
                            }
                        }
                    } else {
                        // validate the bacnetDevice
                        if (bacnetDeviceBinder.changed()) {
                            bacnetDeviceBinder.setValid(false);
                            validateBACnetDevice();
                            bacnetDeviceBinder.setValid(true);
                        }
                    }
                }

                // This step runs for every node kind whenever the holder changed.
                if (requiresChangeReason.changed()){
                    requiresChangeReason.setValid(false);
                    applyRequiresChangeReason();
                    requiresChangeReason.setValid(true);
                }

                if (refNameBinder.changed()) {
                    refNameBinder.setValid(false);
                    applyReferenceNameChange();
                    refNameBinder.setValid(true);
                }

                if (locDisplayNameBinder.changed()) {
                    locDisplayNameBinder.setValid(false);
                    applylocDisplayNameChange();
                    locDisplayNameBinder.setValid(true);
                }

                // Only equipment applies the icon change. Its holder is marked valid inside
                // applyAltIconChange and only on success, so a failed write leaves the field
                // reported as invalid.
                if (isEquipmentNode && altIconBinder.changed()) {
                    altIconBinder.setValid(false);
                    applyAltIconChange();
                }

                if (isCCN) {
                    // An address or link change alone also triggers this step, because
                    // applyCcnProgramDefinition assigns the address together with the definition
                    // name.
                    if (isEquipmentNode &&
                            (programDefBinder.changed() || busNumberBinder.changed() || elementNumberBinder.changed() ||
                                    associateBinder.changed() || ivuLinkBinder.changed())) {
                        // make sure that bus and element number are still passed
                        programDefBinder.setValid(false);
                        applyCcnProgramDefinition();
                        programDefBinder.setValid(true);
                    }
                } else {
                    // A changed device path alone also triggers this step, because
                    // applyBacnetProgramDefinition both changes programs and attaches the device.
                    if (isEquipmentNode && (programDefBinder.changed() || bacnetDeviceBinder.changed())) {
                        programDefBinder.setValid(false);
                        applyBacnetProgramDefinition();
                        programDefBinder.setValid(true);
                    }
                }

                if (isDeviceNode && driverDefBinder.changed()) {
                    driverDefBinder.setValid(false);
                    applyDriverDefinition();
                    driverDefBinder.setValid(true);
                }

                // A number already in use is not stored and the holder stays invalid, so the field
                // check at the end reports this field. getRestrictions bounds the entry between
                // "1" and "4194303".
                if (isDeviceNode && deviceInstanceBinder.changed()) {
                    deviceInstanceBinder.setValid(false);
                    CoreBACnetHWDevice device = (CoreBACnetHWDevice) locationNode;
                    int proposedDeviceNumber = Integer.parseInt(deviceInstanceBinder.getStr());

                    // check to see if device number is unique
                    if (CoreHWDevice.isUniqueDeviceNumber(device.getSession(), proposedDeviceNumber)) {
                        device.setDeviceNumber(proposedDeviceNumber);
                        // The restart is deferred to commit, and the session is told that a
                        // downloadable change is pending.
                        requestBACnetIPConnectionRestart = true;
                        deviceInstanceBinder.setValid(true);
                        WebBrowserSession session = (WebBrowserSession) locationNode.getSession().getUserSession();
                        session.setDownloadableChange(true);
                    }
                }

                if (isDeviceNode && bacviewDefBinder.changed()) {
                    bacviewDefBinder.setValid(false);
                    applyScreenFileChanges();
                    bacviewDefBinder.setValid(true);
                }

                // Both view kinds go through the same path, each paired with its own change-all
                // holder.
                if (lvl5ViewDefBinder.changed()) {
                    lvl5ViewDefBinder.setValid(false);
                    applyViewDefinition(ViewFileUpdateHelper.UiType.lvl5, lvl5ViewDefBinder, lvl5ChangeAllBinder);
                    lvl5ViewDefBinder.setValid(true);
                }

                if (wapViewDefBinder.changed()) {
                    wapViewDefBinder.setValid(false);
                    applyViewDefinition(ViewFileUpdateHelper.UiType.wap, wapViewDefBinder, wapChangeAllBinder);
                    wapViewDefBinder.setValid(true);
                }
            } catch (NotifyUserException ex) {
                return new ValidationDetails(ex.getLocalizedMessage(), false);
            } catch (CJException e) {
                // The failure is reported under the field being validated, which may not be the
                // field whose apply step threw.
                if (trace.on) trace.error("Exception while changing control program or view", e);
                EquipmentField field = EquipmentField.valueOf(((SingleValuedAssociation) assoc).getExpression());
                return new ValidationDetails(field.name(), value, e.getMessage());
            }
            finally {
                // Cleared even on failure, so a failed pass is not repeated until the user edits
                // again.
                potentialChange = false;
            }

        }

        // test to see if assoc is invalid. If it has been marked invalid then it failed
        // before and if it has been marked valid it passed before
        EquipmentField field = EquipmentField.valueOf(((SingleValuedAssociation) assoc).getExpression());
        Value binderDelegate = binderTable.get(field);
        if (binderDelegate != null && !binderDelegate.isValid()) {
            return new ValidationDetails(field.name(), value, "");
        }
        return ValidationDetails.VALID;
    }

    /**
     * Accepts a changed holder's proposal and refreshes the association. The restart flag is
     * cleared in finally, so across the per-association commits of one round the integrator
     * connection is restarted at most once.
     */
    public void commit(Association assoc) {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;

        Value binderDelegate = binderTable.get(EquipmentField.valueOf(association.getExpression()));
        if (binderDelegate != null && binderDelegate.changed()) {
            binderDelegate.accept();
        }

        try {
            association.getLatestValue();
            if (requestBACnetIPConnectionRestart) {
                ServerSettings.restartIntegratorConnection();
            }
        } catch (CJException e) {
            // A refresh or restart failure is reported to the user and traced, not thrown, so the
            // remaining commits still run.
            locationNode.getSession().getUserSession().notifyUserOfError(
                    3048, e.getMessage());
            if (trace.on) trace.error("Exception while changing control program", e);
        } finally {
            requestBACnetIPConnectionRestart = false;
        }
    }

    /**
     * The association gets the holder's data type. When the device cannot take a new control
     * program, the program, driver and screen-file fields become read-only; the lvl5 view is
     * read-only only if the driver supports source file download, and a lookup failure makes it
     * writable.
     */
    public void setupAssociation(Association assoc) {

        SingleValuedAssociation association = (SingleValuedAssociation) assoc;

        // initialize the assoc object with the data type
        EquipmentField field = EquipmentField.valueOf(association.getExpression());
        Value binderDelegate = binderTable.get(field);
        if (binderDelegate != null) {
            association.setValueType(binderDelegate.getDataType());
        }

        // set read-only
        if (!downloadable) {
            switch (field) {
                case program:
                case driver:
                case bacview:
                    assoc.setReadOnly();
                    break;
                case lvl5ViewDefInstance:
                    // the lvl5 view stays read-only if the device supports source file download
                    try {
                        CoreHWDevice device = (CoreHWDevice) equipmentNode.findMyDevice();
                        if (device.getDriver().supportsSourceFileDownload()) {
                            assoc.setReadOnly();
                        } else {
                            assoc.setWritable();
                        }
                    } catch (CJException e) {
                        assoc.setWritable();
                    }
                    break;
                default:
                    assoc.setWritable();
            }
        } else {
            assoc.setWritable();
        }
    }

    /**
     * Checked only when polling. The field counts as changed if its holder was edited or the
     * refreshed value differs from the association's last value; two nulls count as equal.
     * Example: last value "a" and a current value of null is a change.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        if (pollForUpdates) {
            SingleValuedAssociation association = (SingleValuedAssociation) assoc;
            Value binderDelegate = binderTable.get(EquipmentField.valueOf(association.getExpression()));
            if (binderDelegate != null) {
                String value = getValue(assoc);
                String lastValue = association.getLastValue();
                boolean valueIsDifferent = (value == null ? lastValue != null : !value.equals(lastValue));
                return binderDelegate.changed() || valueIsDifferent;
            }
        }
        return false;
    }

    /**
     * Device instance numbers are bounded by "1" and "4194303". elementNumber falls through to
     * busNumber: a CCN page gets "0" and "239", matching MAX_CCN_BUS, and a BACnet page falls
     * through to default and gets null.
     */
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc) {
        switch (EquipmentField.valueOf(assoc.getExpression())) {
            case deviceInstance:
                return new ControlDataAccessHelper.NumberRestrictions("4194303", "1", null, null, null, null);
            case elementNumber:
                // Allow set restrictions for ccn gateways
            case busNumber:
                if (isCCN) {
                    return new ControlDataAccessHelper.NumberRestrictions("239", "0", null, null, null, null);
                }
            default:
                return null;
        }
    }

    /**
     * The view file is resolved from the text before the "default" test. "default" removes every
     * attached view of the type through the fileManager field. Any other text must name an
     * existing cached file, which then replaces the views on each affected node. Failures are
     * reported to the user under their own error code and then rethrown.
     */
    private void applyViewDefinition(ViewFileUpdateHelper.UiType uiType, Value viewDefValueBinder,
                                     Value changeAllViewBinder) throws CJException {
        try {
            try {
                File viewFile = CJFileType.view.getHelper().createFileFromString(viewDefValueBinder.getStr());

                if (viewDefValueBinder.getStr().equalsIgnoreCase("default")) { //remove all views from the tree
                    ViewFileUpdateHelper.removeAttachedViews(fileManager, uiType, true);
                    auditChange("Changed the view to the default");
                } else {
                    // otherwise replace the attached views with the selected view
                    if (!viewFile.exists()) {
                        throw new CJException("The view we are attempting to assign [" + viewDefValueBinder.getStr() + "] is not found in the views cache.");
                    }

                    // The change-all holder picks the affected nodes, and all of them are checked
                    // for busy state before any view is replaced.
                    AffectState affects = AffectState.getState(changeAllViewBinder.getStr());
                    List<CoreNode> affected = ViewsUploadFileInfo.getAffected(locationNode, affects);

                    // who knows what is being affected, best to check before proceeding
                    if (new NetworkStatus().isAnyBusy(affected)) {
                        throw new NotifyUserException("System_Changes_in_Progress_try_later");
                    }

                    // remove all the attached views of the type and add the selected view
                    ViewFileUpdateHelper.replaceSingleViewOfTypeForAll(affected, uiType, viewFile);
                    CoreDataSession cs = locationNode.getSession();
                    String auditMessage = "Changed the view to " + viewFile.getName();
                    // Each affected node opens its own audit transaction on the session before the
                    // detail is added, so every node's log receives the message. The original
                    // reason is passed only when that node requires one.
                    for (Iterator iterator = affected.iterator(); iterator.hasNext();) {
                        CoreNode equip = (CoreNode) iterator.next();
                        AuditLog auditlog = null;
                        if (needsOriginalChangeReason(equip)) {
                            auditlog = AuditLog.beginTransaction(cs.getOperator(), equip, "Configuring System", getOriginalChangeReason());
                        } else {
                            auditlog = AuditLog.beginTransaction(cs.getOperator(), equip, "Configuring System");
                        }
                        cs.setAuditLog(auditlog);
                        auditChange(auditMessage);
                    }

                }

                // Both branches mark a downloadable change on the session.
                WebBrowserSession session = (WebBrowserSession) locationNode.getSession().getUserSession();
                session.setDownloadableChange(true);
            } catch (CJDataValueException e) {
                trace.error(e.getMessage());
                throw e;
            } catch (CJShowActionInfoVersionMismatchException e) {
                trace.error(e.getMessage());
                throw e;
            }
        } catch (CJException e) {
            locationNode.getSession().getUserSession().notifyUserOfError(
                    3049, e.getMessage());
            if (trace.on) {
                trace.error("Exception while changing the current view", e);
            }
            throw e;
        }
    }

    /**
     * The parent returns a unique form of the preferred name. If that form differs from the input
     * in any way, the name is rejected instead of being silently altered, and the user is notified
     * with the proposed name.
     */
    private void applyReferenceNameChange() throws CJException {
        String preferredRefName = refNameBinder.getStr();
        String newRefName = locationNode.getParent().makeUniqueRefName(preferredRefName);
        if (!preferredRefName.equals(newRefName)) {
            CJException e = new CJException("Reference name must be unique and contain no spaces or uppercase characters.");
            locationNode.getSession().getUserSession().notifyUserOfError(
                    3065, e.getMessage(), new Object[]{preferredRefName});
            if (trace.on) {
                trace.error("Exception while assigning a reference name", e);
            }
            throw e;
        }
        String original = locationNode.getReferenceName();
        locationNode.setReferenceName(newRefName);
        auditChange(".reference-name changed from " + original + " to " + locationNode.getReferenceName());
    }

    /**
     * Display names are stored without validation and audited with the old and new text.
     */
    private void applylocDisplayNameChange() {
        String preferredlocDisplayName = locDisplayNameBinder.getStr();
        String original = locationNode.getDisplayName();
        locationNode.setDisplayName(preferredlocDisplayName);
        auditChange(".display-name changed from " + original + " to " + locationNode.getDisplayName());
    }

    /**
     * A CJDataValueException is only traced and not rethrown, so validate continues with the later
     * steps.
     */
    private void applyAltIconChange() {
        String altIconName = altIconBinder.getStr();
        try {
            String original = locationNode.getAttribute(CoreNodeConstants.ALT_ICON);
            locationNode.setAttribute(CoreNodeConstants.ALT_ICON, altIconName);
            auditChange(".alt-icon changed from " + original + " to " + altIconName);
            altIconBinder.setValid(true);
        } catch (CJDataValueException e) {
            if (trace.on) {
                trace.error("Exception while assigning a alternate icon.", e);
            }
        }
    }
    /**
     * Inclusive upper bound shared by bus and element numbers, the same value getRestrictions
     * sends to the page.
     */
    private static final int MAX_CCN_BUS = 239;

    /**
     * The only check here is that the text is not null.
     */
    private void validateAssociate() throws CJException {
        String associate = associateBinder.getStr();
        if (associate == null) { //does this ever happen?
            throw new CJException("");
        }
    }

    /**
     * Accepts integers from 0 to MAX_CCN_BUS inclusive. Both non-numeric text and out-of-range
     * values notify the user and throw an exception with an empty message. Example: "240" or ""
     * are rejected, and "0" passes.
     */
    private void validateAddressPart(Value addrPartBinder) throws CJException {
        // validate bus and element number
        try {
            int addrPart = Integer.parseInt(addrPartBinder.getStr());

            if (addrPart < 0 || addrPart > MAX_CCN_BUS) {
                CJException e = new CJException("");
                equipmentNode.getSession().getUserSession().notifyUserOfError(
                        3048, e.getMessage());
                throw e;
            }
        } catch (NumberFormatException excp) {
            CJException e = new CJException("");
            equipmentNode.getSession().getUserSession().notifyUserOfError(
                    3048, e.getMessage());
            throw e;
        }

    }

    /**
     * The only check here is that the device path text is not null.
     */
    private void validateBACnetDevice() throws CJException {
        String bacnetDevice = bacnetDeviceBinder.getStr();
        if (bacnetDevice == null) {
            throw new CJException("");
        }
    }

    // validate both bus and element number for conflicts
    private void validateBusAndElement() throws CJException {
        // validate bus and element number
        try {
            int bus = Integer.parseInt(busNumberBinder.getStr());
            int elem = Integer.parseInt(elementNumberBinder.getStr());
            int gatewayElementNumber = CcnGatewaySettings.getElementNumber(equipmentNode.getSession());

            CcnAddress addr = new CcnAddress(bus, elem);

            if (addr.isInvalidCcnAddress(gatewayElementNumber)) {
                CJException e = new CJException("Ccn address " + addr.getUIString() + " is invalid.");
                equipmentNode.getSession().getUserSession().notifyUserOfError(
                        3048, e.getMessage());
                throw e;
            }
        } catch (NumberFormatException excp) {
            CJException e = new CJException("");
            equipmentNode.getSession().getUserSession().notifyUserOfError(
                    3048, e.getMessage());
            throw e;
        }
    }

    /**
     * The only check here is that the link text is not null.
     */
    private void validateIvuLink() throws CJException {
        String deviceName = ivuLinkBinder.getStr();
        if (deviceName == null) {
            throw new CJException("");
        }
    }

    /**
     * Writes the holder's boolean straight to the equipment node.
     */
    private void applyRequiresChangeReason(){
        equipmentNode.setRequiresChangeReason(requiresChangeReason.getBool());
    }

    /**
     * Gives the equipment flag as the text that String.valueOf returns for the boolean, which
     * getValue compares against the holder.
     */
    private String getRequiresChangeReason(){
        return String.valueOf(equipmentNode.getRequiresChangeReason());
    }

    /**
     * The permission marker is read from the proposed program file, and if reading it fails the
     * program is treated as permitted. isNew is taken before programs change so a first assignment
     * can be audited and later moved to the device's area. A NotifyUserException is passed through
     * untouched; any other CJException is shown to the user, traced and rethrown.
     */
    private void applyBacnetProgramDefinition() throws CJException {
        try {
            EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentNode);
            helper.setAuditlogInfo(equipmentNode.getSession().getOperator(), "Configuring System", getOriginalChangeReason());

            boolean permitted = true;
            try {
                Marker marker = Manager.getPermissionsMarkerFromFile(CJFileType.program.getHelper().createFileFromString(programDefBinder.getStr()), ProcessIdentity.Equipment);
                permitted = Manager.isPermitted(PermissionsType.PermitDownload, marker);
            } catch (Exception ignored) {
            }
            if (!permitted) {
                throw new CJException("Could not attach equipment " + programDefBinder.getStr() + " it is not downloadable");
            }

            boolean isNew = helper.getDefinition() == null;
            if (isNew) auditChange("added equipment " + equipmentNode.getPath());
            // Programs change on every instance chosen by the change-all holder, and user-created
            // is re-read afterward because changing the program can alter it.
            if (programDefBinder.changed()) {
                AffectState affects = AffectState.getState(programChangeAllBinder.getStr());
                List<CoreEquipmentNode> instances = ProgramUploadFileInfo.getAffected(equipmentNode, affects);

                // who knows what is being affected, best to check before proceeding
                if (new NetworkStatus().isAnyBusy(new ArrayList<>(instances))) {
                    throw new NotifyUserException("System_Changes_in_Progress_try_later");
                }

                helper.changePrograms(instances, programDefBinder.getStr());
                userCreatedBinder.setValid(false);
                userCreatedBinder.set(helper.isUserCreated());
                userCreatedBinder.setValid(true);
            }

            // The new device must report itself downloadable; a CJException from that check is
            // ignored, leaving downloadable true. The equipment is detached from its old device
            // only when it is attached elsewhere.
            if (bacnetDeviceBinder.changed()) {
                CoreHWDevice device = (CoreHWDevice) equipmentNode.evalToNode(bacnetDeviceBinder.getStr());
                MpxPermissionHandler handler = new MpxPermissionHandler();
                boolean downloadable = true;
                try {
                    downloadable = handler.isDownloadable((CoreBACnetHWDevice) device);
                } catch (CJException ignored) {
                }
                if (!downloadable) {
                    throw new CJException("Could not attach equipment to device " + device.getDisplayName() + " is not downloadable");
                }
                DeviceNodeHelper devHelper = new DeviceNodeHelper(device);

                devHelper.validateAttach(equipmentNode, 1);

                if (!devHelper.isAttachedToMe(equipmentNode)) {
                    if (equipmentNode.isAttached()) {
                        devHelper.detachEquipment(equipmentNode);
                    }
                    devHelper.attachEquipment(equipmentNode);
                }

                if (isNew) {
                    moveEquipmentToNewArea(equipmentNode, device);
                }
            }

            WebBrowserSession session = (WebBrowserSession) locationNode.getSession().getUserSession();
            session.setDownloadableChange(true);
        } catch (NotifyUserException e) {
            // lets the client handle
            throw e;
        } catch (CJException e) {
            equipmentNode.getSession().getUserSession().notifyUserOfError(
                    3048, e.getMessage());
            if (trace.on) {
                trace.error("Exception while changing control program", e);
            }
            throw e;
        }
    }

    /**
     * The network number comes from a child network of the device for one device type, or from a
     * parent network, and otherwise stays 0. The area is then found for that number. A CJException
     * leaves the equipment under its current parent.
     */
    private void moveEquipmentToNewArea(CoreEquipmentNode equipment, CoreHWDevice device) {
        try {
            int networkNumber = 0;
            if (device.getNodeType() == 233
                    && !ConditionCheck.isUniDevice(device)) {
                networkNumber = ((CoreBACnetNetwork) (Object) device.getChildByType((short) 202)).getNetworkNumber();
            } else if ((Object) device.getParent() instanceof CoreBACnetNetwork) {
                networkNumber = ((CoreBACnetNetwork) (Object) device.getParent()).getNetworkNumber();
            }

            CoreNode area = NetworkBuilder.findArea(device, networkNumber);
            equipment.setParent(area);
        } catch (CJException ignored) {
        }
    }

    /**
     * The definition text is captured first so the address or link assignment can pass it along.
     * An exception carrying error number 9012 keeps that number when reported; every other
     * exception is reported under the general code.
     */
    private void applyCcnProgramDefinition() throws CJException {
        try {           
            EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentNode);
            helper.setAuditlogInfo(equipmentNode.getSession().getOperator(), "Editing Properties", getOriginalChangeReason());
            String definition = programDefBinder.getStr();

            if (programDefBinder.changed()) {
                AffectState affects = AffectState.getState(programChangeAllBinder.getStr());
                List<CoreEquipmentNode> instances = ProgramUploadFileInfo.getAffected(equipmentNode, affects);

                // who knows what is being affected, best to check before proceeding
                if (new NetworkStatus().isAnyBusy(new ArrayList<>(instances))) {
                    throw new NotifyUserException("System_Changes_in_Progress_try_later");
                }

                    helper.changePrograms(instances, programDefBinder.getStr());
                                        userCreatedBinder.setValid(false);
                    userCreatedBinder.set(helper.isUserCreated());
                                   userCreatedBinder.setValid(true);
            }

            // In address mode the parts are parsed again here, after validate has range-checked
            // them; in link mode the link text is assigned as given.
            if (busNumberBinder.changed() || elementNumberBinder.changed() || ivuLinkBinder.changed() || associateBinder.changed()) {
                // make sure that bus and element number are still passed if at least one of them has changed
                if (associateBinder.getBool()) { // set bus and element number
                    int bus = Integer.parseInt(busNumberBinder.getStr());
                    int element = Integer.parseInt(elementNumberBinder.getStr());
                    SetupTreeHelper.assignToCcnDevice(equipmentNode, bus, element, definition);
                    auditChange("Setting address on equipment " + equipmentNode.getDisplayName() + " to (" + bus + "," + element + ")");
                } else {   // set ivu link
                    String ivuLink = ivuLinkBinder.getStr();
                    SetupTreeHelper.assignToIvuLink(equipmentNode, ivuLink, definition);
                    auditChange("Setting ivuLink on equipment " + equipmentNode.getDisplayName() + " to " + ivuLink);
                }
            }

            WebBrowserSession session = (WebBrowserSession) locationNode.getSession().getUserSession();
            session.setDownloadableChange(true);
        } catch (CJException e) {
            int errorNumber = 3048;
            if (e.getErrorNumber() == 9012) {
                errorNumber = 9012;
            }
            equipmentNode.getSession().getUserSession().notifyUserOfError(errorNumber, e.getMessage());
            if (trace.on) {
                trace.error("Exception while changing control program", e);
            }
            throw e;
        }
    }

    /**
     * Affected devices come from the driver change-all holder, and the busy check runs before the
     * audit info is set and any driver is replaced.
     */
    private void applyDriverDefinition() throws CJException {
        try {
            DeviceNodeHelper deviceHelper = new DeviceNodeHelper((CoreHWDevice) locationNode);
            AffectState affects = AffectState.getState(driverChangeAllBinder.getStr());
            List<CoreHWDevice> devices = DriverUploadFileInfo.getAffectedDevices((CoreHWDevice) locationNode, affects);

            // who knows what is being affected, best to check before proceeding
            if (new NetworkStatus().isAnyBusy(new ArrayList<>(devices))) {
                throw new NotifyUserException("System_Changes_in_Progress_try_later");
            }
            deviceHelper.setAuditlogInfo(locationNode.getSession().getOperator(), "Configuring System", getOriginalChangeReason());
            deviceHelper.replaceDrivers(devices, driverDefBinder.getStr());
            WebBrowserSession session = (WebBrowserSession) locationNode.getSession().getUserSession();
            session.setDownloadableChange(true);
        } catch (CJException e) {
            locationNode.getSession().getUserSession().notifyUserOfError(
                    3048, e.getMessage());
            if (trace.on) {
                trace.error("Exception while changing control program", e);
            }
            throw e;
        }
    }

    /**
     * An empty proposal becomes a null file, which is passed to every affected device. Unlike the
     * other apply methods, failures here are not shown to the user and go straight to validate.
     */
    private void applyScreenFileChanges() throws CJException {
        CoreHWDevice deviceNode = (CoreHWDevice) locationNode;
        String proposed = bacviewDefBinder.getStr();

        if (proposed != null && proposed.length() < 1) {
            proposed = null;
        }

        File screenFile = null;
        if (proposed != null) {
            screenFile = CJFileType.screenfile.getHelper().createFileFromString(proposed);
        }

        AffectState affects = AffectState.getState(bacviewChangeAllBinder.getStr());
        List<CoreHWDevice> devices = ScreenFileUploadFileInfo.getAffectedDevices(deviceNode, affects);

        // who knows what is being affected, best to check before proceeding
        if (new NetworkStatus().isAnyBusy(new ArrayList<>(devices))) {
            throw new NotifyUserException("System_Changes_in_Progress_try_later");
        }

        for (CoreHWDevice device : devices) {
            DeviceNodeHelper devHelper = new DeviceNodeHelper(device);
            devHelper.setAuditlogInfo(locationNode.getSession().getOperator(), "Uploaded Bacview File", getOriginalChangeReason());
            devHelper.setBacview(screenFile, true); // using screenFile. Could be null
        }

        WebBrowserSession session = (WebBrowserSession) locationNode.getSession().getUserSession();
        session.setDownloadableChange(true);
    }

    /**
     * With a multi-node change-all choice, a reason is required if any instance needs one;
     * otherwise only this equipment decides. Non-equipment nodes always give false.
     */
    public boolean requiresChangeReason() {
        if(equipmentNode != null) {
            if (isChangingMultiple()){
                return new EquipmentNodeHelper(equipmentNode).isChangeReasonRequiredForAnyInstance();
            } else {
                 return new EquipmentNodeHelper(equipmentNode).isChangeReasonRequired();
            }
        }
        return false; //safer this way, but hopefully we never get here
    }

    /**
     * True only for equipment nodes that require a reason, and only when the session's audit log
     * already carries one to reuse.
     */
    public boolean needsOriginalChangeReason(CoreNode node){
        if (node instanceof CoreEquipmentNode && getOriginalChangeReason() != null){ return (new EquipmentNodeHelper((CoreEquipmentNode)node).isChangeReasonRequired()); }
        return false;
    }

    /**
     * Reads the reason from the session's current audit log, which applyViewDefinition replaces
     * for each node.
     */
    private String getOriginalChangeReason(){
        return locationNode.getSession().getAuditLog().getReason();
    }

        /**
         * True as soon as any of the six change-all holders names a multiple AffectState, checked
         * in fixed order; false only if none does.
         */
        private boolean isChangingMultiple(){

        AffectState affects = AffectState.getState(programChangeAllBinder.getStr());
        if (affects.multiple()) { return true; }
        affects = AffectState.getState(driverChangeAllBinder.getStr());
        if (affects.multiple()) { return true; }
        affects = AffectState.getState(bacviewChangeAllBinder.getStr());
        if (affects.multiple()) { return true; }
        affects = AffectState.getState(lvl5ChangeAllBinder.getStr());
        if (affects.multiple()) { return true; }
        affects = AffectState.getState(wapChangeAllBinder.getStr());
        if (affects.multiple()) { return true; }
        affects = AffectState.getState(viewChangeAllBinder.getStr());
        if (affects.multiple()) { return true; }

        return false;
    }

    /**
     * Appends to whatever audit log is current on the session, so details follow any transaction a
     * caller has just set.
     */
    public void auditChange(String auditDetail){
        locationNode.getSession().getAuditLog().addDetail(auditDetail);
    }
}
