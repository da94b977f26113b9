package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.EquipmentBuilderDelegate;
import com.callazo.green.core.ccn.GeneratedEngineeringFiles;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentFileSet;
import com.callazo.green.core.utility.EquipmentInfo;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AffectState;
import com.callazo.green.web.util.DriverUploadFileInfo;
import com.callazo.green.web.util.LibraryUploadFileInfo;
import com.callazo.green.web.util.NotifyUserException;
import com.callazo.green.web.util.ProgramUploadFileInfo;

import java.io.File;
import java.util.List;

/**
 * Web menu command for updating equipment from the latest library files
 */
public class UpdateFromLibrary extends AbstractCommand
{
    /**
     * Session key for the file set computed by check_update. A following update_me consumes it
     * instead of asking the equipment builder again.
     */
    private static final String UPDATE_FROM_LIBRARY_SET = "UPDATE_FROM_LIBRARY_SET";

    /**
     * Session key for the dbid of the node that the cached file set was computed for.
     */
    private static final String UPDATE_FROM_LIBRARY_NODE = "UPDATE_FROM_LIBRARY_NODE";

    @Override
    public void execute()
    {
        CoreDataSession mSession = null;
        String command = request.getParameter("command");
        String resultMsg = "none";

        try
        {
            // The builder is started before the session opens. Only a FAILED_EQ_BUILDER_START_UP
            // error (see the CcnDiscoveryException catch) stops it again.
            webBrowserSession.startEquipmentBuilder(true);
            mSession = CoreDataSession.open(webBrowserSession, 5);

            if("libraries".equals(command))
            {
                jScriptMessageList.addItem(new JscriptSimple(prefix_window + "librariesLoaded(\"" + LibraryUploadFileInfo.getLoadedLibraries() + "\");"));
            }
            else if("update_me".equals(command))
            {
                // A missing or non-numeric "me" parameter throws NumberFormatException. The
                // Throwable catch reports it as an initialization failure.
                Integer myDbid = Integer.parseInt(request.getParameter("me"));
                if (!myDbid.equals(webBrowserSession.get(UPDATE_FROM_LIBRARY_NODE))) {
                    webBrowserSession.remove(UPDATE_FROM_LIBRARY_SET);
                }
                AffectState affectState = AffectState.getState(request.getParameter("affect_state"));
                CoreEquipmentNode me = (CoreEquipmentNode) mSession.getNode(myDbid);
                // Nodes in category 8192 are updated as control programs. All others update the
                // driver and BACview files of their device.
                if (me.isInCategory(8192)){
                    updateFiles(me, affectState, mSession);
                } else {
                    updateDeviceFiles(me, affectState, mSession);
                }
            }
            else if ("check_update".equals(command)) {
                Integer myDbid = Integer.parseInt(request.getParameter("me"));
                CoreEquipmentNode me = (CoreEquipmentNode) mSession.getNode(myDbid);

                //clear out any file set cached by an earlier check
                if (webBrowserSession.get(UPDATE_FROM_LIBRARY_SET) != null) {
                    webBrowserSession.remove(UPDATE_FROM_LIBRARY_SET);
                }
                webBrowserSession.put(UPDATE_FROM_LIBRARY_NODE, myDbid);

                if (me.isInCategory(8192)){
                    checkControlProgram(me, mSession);
                } else {
                    checkDevice(me, mSession);
                }
            }
        }
        catch(NotifyUserException nue)
        {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" + CJIO.js(nue.getLocalizedMessage()) + "\",\"" + CJIO.js(resultMsg) + "\");"));
            return;
        }
        catch (CoreDatabaseException e){
            PropertyResource staticText = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" + CJIO.js(staticText.lookup("Initializing_System_Components_Failed")) + "\",\"" + CJIO.js(resultMsg) + "\");"));
            return;
        }
        catch(CcnDiscoveryException e){
            // Only a builder start-up failure stops the builder. Other CCN errors leave it
            // running.
            if (e.getErrorNumber() == CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP.getErrorNumber()){
                webBrowserSession.stopEquipmentBuilder();
            }
            PropertyResource staticText = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" + CJIO.js(staticText.lookup("Initializing_System_Components_Failed")) + "\",\"" + CJIO.js(resultMsg) + "\");"));
            return;
        }
        catch(Throwable e){
            PropertyResource staticText = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" + CJIO.js(staticText.lookup("Initializing_System_Components_Failed")) + "\",\"" + CJIO.js(resultMsg) + "\");"));
            return;
        }
        finally
        {
            // Runs on every path, including the returns in the catch blocks above.
            if (mSession !=null){
                mSession.close();
            }
        }
    }

    /**
     * Update a control program with newer files from the library
     * @param me The equipment node that may need update
     * @param affects This specifies which control programs to update
     * @param session The session in which the site is executing
     * @throws com.callazo.green.common.CJException when pretty much anything goes wrong
     */
    private void updateFiles(CoreEquipmentNode me, AffectState affects, CoreDataSession session) throws CJException
    {
        EquipmentNodeHelper helper = new EquipmentNodeHelper(me);
        EquipmentFileSet updateSet = null;

        // A cached set is used at most once. It is removed here, so a repeated update_me
        // recomputes from the library.
        Object fileData = webBrowserSession.get(UPDATE_FROM_LIBRARY_SET);
        if(fileData != null)
        {
            updateSet = (EquipmentFileSet) fileData;
            webBrowserSession.remove(UPDATE_FROM_LIBRARY_SET);
        }
        else
        {
            //  Get a list of files that need updating from the library
            updateSet = getUpdateFiles(helper.getEquipmentFileSet(), getLatestDriverFile(helper.getDevice()));
        }

        // check to see if update should proceed
        if(updateSet.hasAny()) {

            // Captured before updating so the result message can name the definition that was
            // replaced.
            String oldDescription = helper.getDefinition();

            //  Get a list of control programs to update
            List<CoreEquipmentNode> affectList = ProgramUploadFileInfo.getAffected(me, affects);
            // Throws NotifyUserException before any file is changed if any affected node is busy,
            // which aborts the whole update.
            busyCheck(affectList);
            
            EquipmentFileSet updatedFileSet = EquipmentNodeHelper.updateFilesFor(affectList, updateSet, session , true);
            handleUpdateResults(oldDescription, updatedFileSet);
        }
    }

    /**
     * Updates the driver and BACview files of the device of the given equipment node.
     *
     * @param me The equipment node that may need update
     * @param affects This specifies which devices to update
     * @param session The session in which the site is executing
     * @throws CJException when pretty much anything goes wrong
     */
    private void updateDeviceFiles(CoreEquipmentNode me, AffectState affects, CoreDataSession session) throws CJException
    {
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice)me.findMyDevice());
        EquipmentFileSet updateSet = null;

        Object fileData = webBrowserSession.get(UPDATE_FROM_LIBRARY_SET);
        if(fileData != null)
        {
            updateSet = (EquipmentFileSet) fileData;
            webBrowserSession.remove(UPDATE_FROM_LIBRARY_SET);
        }
        else
        {
            // The equipment file is left unset, so getUpdateFiles always queries the builder for
            // devices.
            EquipmentFileSet deviceFileSet = new EquipmentFileSet();
            deviceFileSet.setDriver(helper.getDriverFile());
            deviceFileSet.setBacview(helper.getBacviewFile());
            updateSet = getUpdateFiles(deviceFileSet, getLatestDriverFile((CoreHWDevice)me.findMyDevice()));
        }

        // check to see if update should proceed
        if(updateSet.hasAny())
        {

            String oldDescription = helper.getDriverDefinition();

            //  Get a list of devices to update
            List<CoreHWDevice> affectList = DriverUploadFileInfo.getAffectedDevices((CoreHWDevice)me.findMyDevice(), affects);
            busyCheck(affectList);

            EquipmentFileSet updatedFileSet = DeviceNodeHelper.updateFilesFor(affectList, updateSet, session , true);
            handleUpdateResults(oldDescription, updatedFileSet);
        }
    }

    /**
     * Creates an EquipmentFileSet with the latest updates from any newer library versions
     * @param currentSet The current known EquipmentFileSet, to be compared against the latest library versions
     * @param currentDriver The driver file used when no newer driver is generated
     * @return The EquipmentFileSet with any newer files selected
     * @throws CcnDiscoveryException If anything goes wrong interacting with the equipment builder
     */
    private EquipmentFileSet getUpdateFiles(EquipmentFileSet currentSet, File currentDriver) throws CcnDiscoveryException
    {
        try{
            EquipmentFileSet updateSet = new EquipmentFileSet();

            // The builder is queried when there is no equipment file, or when the equipment file
            // carries a non-empty version. Otherwise an empty set is returned.
            boolean doUpdate = (currentSet.getEquipment() != null && EquipmentNodeHelper.getVersion(currentSet.getEquipment()).length() > 0) || (currentSet.getEquipment() == null );

            if (doUpdate){
                EquipmentBuilderDelegate.BacnetClient eq = EquipmentBuilderDelegate.createBacnetClient(); 
                GeneratedEngineeringFiles files = eq.updateEquipment(currentSet.getEquipment(), currentSet.getDefaultView(), currentSet.getBacview(), currentSet.getDriver());
                
                // A null or empty path leaves the equipment file unset.
                if (files.getEquipmentPath() != null && !files.getEquipmentPath().isEmpty()){
                    updateSet.setEquipment(new File(files.getEquipmentPath()));
                }
                // Each missing generated file is handled separately. No view leaves it unset, no
                // driver falls back to currentDriver (possibly null), and no BACview keeps the
                // current one.
                try{
                    updateSet.setDefaultView(files.getView().getFile());
                } catch(CJException e){
                    // no view generated
                }
                try{
                    updateSet.setDriver(files.getDriver());
                } catch (CJException e){
                    updateSet.setDriver(currentDriver);
                }
                try{
                    updateSet.setBacview(files.getBacview());
                } catch (CJException e){
                	updateSet.setBacview(currentSet.getBacview());
                }
            }
            return updateSet;
        } catch (CJException e) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, e);
        } catch (IllegalStateException e){
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP, e);
        }
    }

    /**
     * Compares any updates to the original definition and writes a message back to the user via the JScriptMessageList
     * field as to whether the control program was updated as well as to which files were updated
     * @param oldDescription The old definition prior to any updates to its program
     * @param updateSet The set of files consisting of any updates to a given control program
     */
    private void handleUpdateResults(String oldDescription, EquipmentFileSet updateSet)
    {
        String updateResult = updateSet.toString();
        // An empty string means no file was updated, and the callback then receives no file list.
        if(updateResult.length() > 0)
        {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFinished(true, \"" + CJIO.js(oldDescription) + "\", \"" + CJIO.js(updateResult) + "\");"));
        }
        else
        {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFinished(false, \"" + CJIO.js(oldDescription) + "\");"));
        }
    }

    /**
     * Checks whether any of the given locations is busy with network changes.
     *
     * @param list of items to be checked.
     * @throws NotifyUserException if any of the items is busy.
     */
    protected void busyCheck(List list)  throws NotifyUserException {

            // A single busy item in the list rejects the whole request.
            if (new NetworkStatus().isAnyBusy(list)) {
                throw new NotifyUserException("System_Changes_in_Progress_try_later");
            }
        }

     /**
     * Returns  latest Driver file definition based on the passed in CoreHWDevice instance.
     *
     * @param coreHWDevice to be checked for the latest driver file definition
     * @return the latest Driver File of the device, or null if it has none.
     */
    private File getLatestDriverFile(CoreHWDevice coreHWDevice) {

            String coreDriverDefinition;
            File   driverFile = null;

            // A device without a latest driver definition yields null, which getUpdateFiles then
            // uses as its driver fallback.
            coreDriverDefinition = coreHWDevice.getLatestDriverDefinition();
            if (coreDriverDefinition != null) {
                   driverFile = CJFileType.driver.getHelper().createFileFromString(coreDriverDefinition);
                   }
            return driverFile;
    }

    /**
     * checks for 'updates' to the active control program file and sends a callback
     * based on the response.
     * @param equipmentNode The equipment node that may need update
     * @throws CJException when pretty much anything goes wrong
     */
    private void checkControlProgram(CoreEquipmentNode equipmentNode, CoreDataSession session) throws CJException{
        EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentNode);
        EquipmentInfo equipInfo = helper.getEquipmentInfo();
        File currentControlProgramFile = equipInfo.getFile();

        //get all files from the library including the possible version updates of driver and view
        EquipmentFileSet updateControlProgramFileSet = getUpdateFiles(helper.getEquipmentFileSet(), getLatestDriverFile(helper.getDevice()));
        File salControlProgramFile = updateControlProgramFileSet.getEquipment();

        // get version from file names
        String currentControlProgramVersion = getVersion(currentControlProgramFile);
        String salControlProgramVersion = salControlProgramFile != null ? getVersion(salControlProgramFile) : null;

        // This is a lexical comparison of the two 8-character strings returned by getVersion.
        boolean isOlderVersion = salControlProgramVersion != null && currentControlProgramVersion.compareTo(salControlProgramVersion) < 0 ;
        if (isOlderVersion){
            handleCheckResponse(isOlderVersion, currentControlProgramFile, salControlProgramFile, updateControlProgramFileSet);
        } else {
            // checkDevice sends its own callback and caches its own file set.
            checkDevice(equipmentNode, session);
        }

        //cache updateControlProgramFileSet for to be used in update_me command if user chooses to upgrade
        webBrowserSession.put(UPDATE_FROM_LIBRARY_SET, updateControlProgramFileSet);
    }

    /**
     * checks for 'updates' to the active driver file and sends a callback based on the response
     * @param equipmentNode The equipment node that may need update
     * @throws CJException when pretty much anything goes wrong
     */
    private void checkDevice(CoreEquipmentNode equipmentNode, CoreDataSession session) throws CJException{
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice)equipmentNode.findMyDevice());
        File currentDriverFile = helper.getDriverFile();

        //get all files from the library
        EquipmentFileSet deviceFileSet = new EquipmentFileSet();
        deviceFileSet.setDriver(currentDriverFile);
        deviceFileSet.setBacview(helper.getBacviewFile());
        EquipmentFileSet updateDeviceFileSet = getUpdateFiles(deviceFileSet, getLatestDriverFile((CoreHWDevice)equipmentNode.findMyDevice()));
        File salDriverFile = updateDeviceFileSet.getDriver();

        // get version from file names
        String currentDriverVersion = getVersion(currentDriverFile);
        String salDriverVersion = salDriverFile != null ? getVersion(salDriverFile) : null;
        handleCheckResponse(salDriverVersion != null && currentDriverVersion.compareTo(salDriverVersion) < 0, currentDriverFile, salDriverFile, updateDeviceFileSet);

        //cache updateSet for to be used in update_me command if user chooses to upgrade
        webBrowserSession.put(UPDATE_FROM_LIBRARY_SET, updateDeviceFileSet);
    }

    // the version is the 8 characters before the first '#' or else before the extension
    private String getVersion(File file){
        String fileName = file.getName();
        String versionID = null;
        // A '#' at index 0 is ignored. For example, "ab12345678#1.x" and "ab12345678.x" both give
        // "12345678". Fewer than 8 characters before the marker, or a name with neither '#' nor
        // '.', makes substring throw StringIndexOutOfBoundsException.
        int lastIndex = fileName.indexOf('#') > 0 ? fileName.indexOf('#') : fileName.lastIndexOf(".");
        versionID = fileName.substring(lastIndex - 8, lastIndex);
        return versionID;
    }

    private void handleCheckResponse(boolean isOlderVersion, File currentFile, File salFile, EquipmentFileSet updateFileSet ){
        // When not flagged, the callback is called with no argument.
        if (isOlderVersion) {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryCallback("+ jsonifyFiles(currentFile, salFile) + ");"));
        } else {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryCallback();"));
        }
    }

    private String jsonifyFiles(File currentFile, File salFile ){
        StringBuffer buff = new StringBuffer("{");
        // Builds a JavaScript object literal with single-quoted values. Both names pass through
        // CJIO.js before being inserted.
        buff.append("currentFile: '").append(CJIO.js(currentFile.getName())).append("', ");
        buff.append("salFile:'").append(CJIO.js(salFile.getName()));
        buff.append("'}");

        return buff.toString();
    }
}
