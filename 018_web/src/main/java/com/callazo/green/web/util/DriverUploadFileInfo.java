/*
 * Checks that an uploaded file is a valid driver for the device at the current location and works
 * out where it would be stored. Later it switches one device, its network peers or every device
 * sharing the driver to the new definition, then reloads. The full constructor records the
 * definition-name match, the destination presence, the scope and the confirmation. determineAction
 * combines these with device counts in lookupActions. assign reads the resulting actions to pick
 * and change devices, and postAssignFailureHandler removes a newly created destination file.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriverUploadFileInfo extends UploadFileInfo{
    private static final CJTrace trace = new CJTrace(DriverUploadFileInfo.class);


    /**
     * File name of the upload without its extension, e.g. "foo_v2.bin" gives "foo_v2"; it is the
     * definition that is counted and that devices are switched to.
     */
    protected String newDefinitionName;
    protected DeviceNodeHelper helper;

    /**
     * Sets only the base state; helper and newDefinitionName stay null here, so determineAction
     * and assign rely on the full constructor having been used.
     */
    DriverUploadFileInfo(WebBrowserSession wbs){
        super(wbs);
    }

    DriverUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, AffectState equipmentToAffect,
                                ConfirmState confirmState, String reason) throws CJException {
        super(wbs);
        //get potential device and  driver types.
        CoreHWDevice deviceNode = (CoreHWDevice) currentLocation.findMyDevice();

        // The helper is tied to the device first, then currentLocation moves to that device's
        // driver node, so the category check, the DEFINITION attribute and the device lookup in
        // assign all start from the driver.
        helper = new DeviceNodeHelper(deviceNode);

        //We want this node to be the current driver.
        currentLocation = helper.getDriverNode();

        auditReason = reason;

        // Only a driver node in category 1048576 that is also a CoreEquipmentNode accepts the
        // upload; anything else ends construction with a CJException.
        if (currentLocation.isInCategory(1048576) && currentLocation instanceof CoreEquipmentNode){
            //determine if the file is for this driver.
            if (!helper.isDriverValid(temporaryUploadedFile)){
                throw new NotifyUserException("Invalid_Driver_for_Device", new String[]{helper.getDriverPattern(), temporaryUploadedFile.getName()});
            }
            this.temporaryUploadedFile = temporaryUploadedFile;
            // The target keeps the uploaded name under drivers in the system directory, e.g.
            // foo_v2.bin becomes drivers/foo_v2.bin there.
            intendedDestinationFile = new File(Core.getSystemDirectory(),"drivers/" + temporaryUploadedFile.getName());

            //does the definitions match.
            newDefinitionName = FileHelper.removeExtension(temporaryUploadedFile);
            String existingDefinitionName = currentLocation.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName();
            // Equal names give SAME and any difference gives DIFF, which decides in
            // determineAction whether devices using the new definition are counted.
            newAndExistingDefinitionNamesMatch = newDefinitionName.equals(existingDefinitionName) ? ChangeState.SAME : ChangeState.DIFF;

            locationsToAffect = equipmentToAffect;
            this.confirmState = confirmState;

            // Presence is sampled once, at construction, so a file created afterwards is not
            // reflected in the chosen actions.
            destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;
            filter = CJFileType.driver.getHelper();
        }
        else{
            throw new CJException("Invalid location to be uploading driver");
        }
    }


    @Override
    protected void determineAction() throws CJException {

        int currentInstanceCount = helper.findDevicesWithMyDriver().size();
        ReferenceState defReferenceState = ReferenceState.mapReferenceState(currentInstanceCount);

        // Stays ZERO when the names match, because the new definition is then the existing one and
        // is not counted a second time.
        ReferenceState newDefReferenceState = ReferenceState.ZERO;

        if (newAndExistingDefinitionNamesMatch == ChangeState.DIFF){
            int newInstanceCount = helper.findDevicesWithDriver(newDefinitionName).size();
            newDefReferenceState = ReferenceState.mapReferenceState(newInstanceCount);
        }

        // The recorded states select the Actions that assign and postAssignFailureHandler read
        // later.
        actions =  lookupActions(newAndExistingDefinitionNamesMatch, locationsToAffect, defReferenceState, newDefReferenceState, destinationFileExistenceState, confirmState, false);
        if (trace.on){
            trace.info("Current upload action state is : " + actions);
        }
    }

    /**
     * Assigns the uploaded driver to the affected devices and reloads it.
     *
     * @throws com.callazo.green.common.CJException
     */
    @Override
    protected String assign() throws CJException {
        // Reads the actions stored by determineAction; the device is found from the driver node
        // the constructor made current.
        CoreHWDevice device = (CoreHWDevice) currentLocation.findMyDevice();

        helper.setAuditlogInfo(wbs.getOperator(), "Uploaded Driver | ", auditReason);
        List < CoreHWDevice > devices = new ArrayList<CoreHWDevice>();

        boolean reloadOnly = false;

        // Each apply action maps to a scope for getAffectedDevices; RELOAD_ALL takes only this
        // device and skips replacement, and any other action raises CJException before anything
        // changes.
        switch(actions.getCoreCreateAction()){
            case CHANGE_CURRENT: devices = getAffectedDevices(device, AffectState.ONE);
                break;
            case CHANGE_PEERS: devices = getAffectedDevices(device, AffectState.PEERS);
                break;
            case CHANGE_ALL: devices = getAffectedDevices(device, AffectState.ALL);
                break;
            case RELOAD_ALL: devices = getAffectedDevices(device, AffectState.ONE);
                reloadOnly = true;
                break;
            default: throw new CJException("Illegal ApplyAction: " + actions.getCoreCreateAction().name());
        }
        busyCheck(devices);

        if (!reloadOnly ){
            //Replace drivers.
            helper.replaceDrivers(devices, newDefinitionName);
            helper.setAudit(false);
        }

        helper.reloadDriver();
     
        // Marks the session as having a downloadable change, then the driver file type helper is
        // told that driver files changed.
        wbs.setDownloadableChange(true);

        //Notify handles uploaded change.
        CJFileType.driver.getHelper().notifyOfFileChange();


        return null;
    }


    @Override
    public void postAssignFailureHandler(){
        // Only a CREATE_NEW_SAME copy produces a new destination file, so only then is an existing
        // file at that path deleted; other copy actions leave it alone.
        if (actions.getNewFileAction() == CopyAction.CREATE_NEW_SAME && intendedDestinationFile.exists()){
            intendedDestinationFile.delete();
        }
    }

    /**
     * Builds its own helper for the given device; PEERS, ALL, SAME and SAME_PEERS query matching
     * devices, while ONE or any other scope yields a fixed-size list holding just that device.
     */
    public static List < CoreHWDevice > getAffectedDevices(CoreHWDevice deviceToBeChanged, AffectState affects) {
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceToBeChanged);

        switch (affects) {
            case PEERS:return deviceHelper.findDevicesWithMyDriverInNetwork();
            case ALL   :return deviceHelper.findDevicesWithMyDriver();
            case SAME  :return deviceHelper.findDevicesWithMyType();
            case SAME_PEERS : return deviceHelper.findDevicesWithMyTypeInNetwork();
            default: break;

        }
        return Arrays.asList(deviceToBeChanged);
    }


}
