/*
 * Handles an uploaded screen file for a hardware device. The constructor checks the file type
 * against the kind of device and picks the save directory. determineAction counts the devices
 * already using a screen at that destination and feeds that count into the shared lookupActions
 * table. assign binds the file to the chosen devices, marks every device using the screen for
 * memory download, writes an audit entry and commits. The base class fixes the call order:
 * validate runs determineAction, then finish runs assign and falls back to
 * postAssignFailureHandler if assign fails.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScreenFileUploadFileInfo extends UploadFileInfo {

    private final static CJTrace trace = new CJTrace(ScreenFileUploadFileInfo.class);


    ScreenFileUploadFileInfo(WebBrowserSession wbs) {
        super(wbs);
    }

    ScreenFileUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, AffectState affects, ConfirmState confirmState, String reason) throws CJException {
        super(wbs);

        auditReason = reason;
        // The session's location is replaced by its device here, so every later step, including
        // the CoreHWDevice cast in assign, works on the device rather than on the page location.
        currentLocation = currentLocation.findMyDevice();
        this.temporaryUploadedFile = temporaryUploadedFile;
        // CoreCMnetHWDevice targets accept only files passing the KPD filter. Other devices try
        // the BACview, TouchView and S37 filters in that order, so a file matching several filters
        // goes to the first matching directory.
        if (currentLocation instanceof CoreCMnetHWDevice) {
            if (!ScreenFileHelper.KPD_FILTER.accept(temporaryUploadedFile))
                throw new CJException("Invalid file type for this device");
            intendedDestinationFile = new File(ScreenFileHelper.getKpdSaveDirectory(), temporaryUploadedFile.getName());
        } else {

            if (ScreenFileHelper.BACVIEW_FILTER.accept(temporaryUploadedFile))
                intendedDestinationFile = new File(ScreenFileHelper.getBacviewSaveDirectory(), temporaryUploadedFile.getName());
            else if (ScreenFileHelper.TOUCHVIEW_FILTER.accept(temporaryUploadedFile))
                intendedDestinationFile = new File(ScreenFileHelper.getTouchviewSaveDirectory(), temporaryUploadedFile.getName());
            else if (ScreenFileHelper.S37_FILTER.accept(temporaryUploadedFile))
                intendedDestinationFile = new File(ScreenFileHelper.getS37SaveDirectory(), temporaryUploadedFile.getName());
            else
                throw new CJException("Invalid file type for this device");
        }
        locationsToAffect = affects;
        this.confirmState = confirmState;
        // Existence is recorded at construction time. lookupActions turns ABSENT into
        // CREATE_NEW_SAME, and postAssignFailureHandler relies on that value to decide whether to
        // delete the file.
        destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;
        filter = CJFileType.screenfile.getHelper();
    }

    /**
     * Need to do two things:
     * 1.  Figure out where to copy
     * 2.  Figure out what to apply and where
     */
    @Override
    protected void determineAction() throws CJException {
        // The change is always DIFF with a SINGLE internal reference, so only the external count
        // matters: 0 devices gives ZERO, 1 gives SINGLE and 3 gives MANY. If the file exists and
        // any device already uses it, an unconfirmed request gets NEEDS_CONFIRMATION, and validate
        // turns that into a confirm prompt.
        final List affected = ScreenFileHelper.getDevicesWithScreen(intendedDestinationFile, currentLocation.getSession());
        final ReferenceState internalReferenceState = ReferenceState.SINGLE;
        final ReferenceState externalReferenceState;
        externalReferenceState = ReferenceState.mapReferenceState(affected.size());
        // With copyOnly false and DIFF, the apply action follows locationsToAffect directly, for
        // example PEERS gives CHANGE_PEERS.
        actions = lookupActions(ChangeState.DIFF, locationsToAffect, internalReferenceState, externalReferenceState, destinationFileExistenceState, confirmState, false);
        if (trace.on)
            trace.info("Current bacview upload action state is : " + actions);

    }

    @Override
    protected String assign() throws CJException {
        CoreHWDevice device = (CoreHWDevice) currentLocation;
        DeviceNodeHelper helper = new DeviceNodeHelper(device);
        helper.setAuditlogInfo(wbs.getOperator(), "Uploaded Bacview File", auditReason);



        List<CoreHWDevice> devices = new ArrayList<CoreHWDevice>();
        boolean reloadOnly = false;
        // Each apply action maps to an AffectState for the device lookup. RELOAD_ALL gathers only
        // the current device and skips rebinding. NONE and UNKNOWN reach the default and throw.
        switch (actions.getCoreCreateAction()) {
            case CHANGE_CURRENT:
                devices = getAffectedDevices(device, AffectState.ONE);
                break;
            case CHANGE_PEERS:
                devices = getAffectedDevices(device, AffectState.PEERS);
                break;
            case CHANGE_ALL:
                devices = getAffectedDevices(device, AffectState.ALL);
                break;
            case CHANGE_SAME:
                devices = getAffectedDevices(device, AffectState.SAME);
                break;
            case CHANGE_SAME_PEERS:
                devices = getAffectedDevices(device, AffectState.SAME_PEERS);
                break;
            case RELOAD_ALL:
                devices = getAffectedDevices(device, AffectState.ONE);
                reloadOnly = true;
                break;
            default:
                throw new CJException("Illegal ApplyAction: " + actions.getCoreCreateAction().name());
        }

        // The busy check runs before anything is bound, so a busy device aborts the upload with no
        // bindings changed.
        busyCheck(devices);

        if (!reloadOnly){
            for (CoreHWDevice dev : devices) {
                DeviceNodeHelper devHelper = new DeviceNodeHelper(dev);
                devHelper.setAuditlogInfo(wbs.getOperator(), "Uploaded Bacview File", auditReason);
                devHelper.setBacview(intendedDestinationFile, false);
         }
        }

        // The bindings are committed in their own step, before marking and auditing. The second
        // commit saves the marks and the audit work.
        currentLocation.getSession().commit();

        final List affected = ScreenFileHelper.markAllDevicesWithScreen(intendedDestinationFile, currentLocation.getSession());
        // Each marked node adds a "|marked <path> for memory download" segment. getDetailsList
        // later splits these on '|' into one audit line per node.
        String auditDetails = "";
        for (Object aAffected : affected) {
            CoreNode node = (CoreNode) aAffected;
            auditDetails += "|marked " + node.getPath() + " for memory download";
        }

        logAuditLogInfo(wbs, wbs.getBinder(), "Uploaded Bacview File", auditDetails, auditReason);
        currentLocation.getSession().commit();
        wbs.setDownloadableChange(true);
        CJFileType.screenfile.getHelper().notifyOfFileChange();
        // A null result means no message is shown to the user.
        return null;
    }


    private void logAuditLogInfo(WebBrowserSession wbs, PrimitiveBinder pb, String auditString, String auditDetails, String reason){
        // The reason is passed only when one was given; otherwise the overload without a reason is
        // used.
        if (reason !=null){
             AuditLog.logCommentWithDetails(wbs.getOperator(), wbs.getCurrentLocation(), auditString, getDetailsList(auditDetails), reason);
        } else {
            AuditLog.logCommentWithDetails(wbs.getOperator(), wbs.getCurrentLocation(), auditString, getDetailsList(auditDetails));
        }
    }


    /**
     * Splits the details on '|' into a list, skipping empty pieces. For example, "|marked /a for
     * memory download|marked /b for memory download" yields two entries. Null or empty input gives
     * an empty list. A NoSuchElementException is only traced, and any entries gathered before it
     * are kept.
     */
    private List getDetailsList(String auditDetails){
        List list = new Vector();

        if (auditDetails != null && !auditDetails.equals("")){
            StringTokenizer tokens = new StringTokenizer(auditDetails,"|");
            try{
            int n = tokens.countTokens();
            for(int i = 0; i < n; i++){
                list.add(tokens.nextToken());
            }  } catch (NoSuchElementException ex){
                   if (trace.general)
                        trace.error("String token not found! Exception: " + ex);
                   }

            }

         return list;
     }

    @Override
    public void postAssignFailureHandler() {
        // Deletes the destination only when the plan was to create it as a new file, so a file
        // that already existed when the upload began is left in place.
        if (actions.getNewFileAction()== CopyAction.CREATE_NEW_SAME && intendedDestinationFile.exists()){
            intendedDestinationFile.delete();
        }
    }

    /**
     * PEERS and ALL select devices sharing this device's driver, within its network or everywhere.
     * SAME selects devices sharing its current screen file, and SAME_PEERS limits those to its
     * network. When there is no current screen file, no network is found, or the state is any
     * other value, the result is the device alone.
     */
    public static List<CoreHWDevice> getAffectedDevices(CoreHWDevice deviceToBeChanged, AffectState affects){
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceToBeChanged);
        File currentBacview = deviceHelper.getBacviewFile();
        switch (affects) {
            case PEERS:
                return deviceHelper.findDevicesWithMyDriverInNetwork();
            case ALL:
                return deviceHelper.findDevicesWithMyDriver();
            case SAME:
                if (currentBacview == null)
                    return Arrays.asList(deviceToBeChanged);
                return ScreenFileHelper.getDevicesWithScreen(currentBacview, deviceToBeChanged.getSession());
            case SAME_PEERS:
                if (currentBacview == null)
                    return Arrays.asList(deviceToBeChanged);
                try {
                    List<CoreHWDevice> peerDevices = ScreenFileHelper.getDevicesWithScreen(currentBacview, deviceToBeChanged.getSession());
                    return DeviceNodeHelper.filterForNetwork(peerDevices, deviceToBeChanged.findMyNetwork());
                } catch (CoreNotFoundException e) {
                    return Arrays.asList(deviceToBeChanged);
                }
            default:
                return Arrays.asList(deviceToBeChanged);
        }
    }
}
