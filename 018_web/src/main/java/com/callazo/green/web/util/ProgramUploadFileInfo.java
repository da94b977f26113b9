/*
 * Handles a control-program file uploaded through a web browser session. The constructor resolves
 * the target equipment node from a dbid string and falls back to copy-only mode when there is no
 * dbid or no such node. It also records where the file will land under the system "programs"
 * directory, and whether the new and existing definition names and the destination file already
 * match. validate rejects programs that cannot be assigned or may not be downloaded.
 * determineAction counts the equipment that uses the old and new definitions and picks an action
 * set through lookupActions. assign and postAssignFailureHandler both read that action set, so
 * determineAction must run before either of them.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramUploadFileInfo extends UploadFileInfo {
    private static final CJTrace trace = new CJTrace(ProgramUploadFileInfo.class);
    /**
     * Uploaded file name without its extension. It is compared with the node's current definition
     * reference name, and it is the definition applied to changed equipment.
     */
    protected String newDefinitionName;

    ProgramUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, AffectState equipmentToAffect, ConfirmState confirmState, String reason, String dbidString) throws CJException{
        super(wbs);
        if(dbidString != null){
            long dbid;
            try{
                // A dbid that is not numeric is rejected outright rather than treated as
                // copy-only.
                dbid = Long.parseLong(dbidString);
            } catch(NumberFormatException e){
                throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
            }

            try {
                // Replaces the location inherited from the superclass with the node that has this
                // dbid in the same data session. The node must be both in category 8192 and a
                // CoreEquipmentNode.
                currentLocation = currentLocation.getSession().getNode(dbid);
                // 8192 is the equipment node category
                if(currentLocation.isInCategory(8192) && currentLocation instanceof CoreEquipmentNode){
                    //everything OK
                } else {
                    throw new CJRuntimeException("Invalid location to be uploading control programs");
                }
            } catch (CoreNotFoundException e) {
                // An unknown dbid is not an error. The upload only copies the file, and
                // currentLocation keeps its previous value, which assign later uses for the audit
                // entry and the session.
                copyOnly = true;
            }
        } else {
            copyOnly = true;
        }

        this.confirmState=confirmState;
        this.auditReason=reason;
        this.temporaryUploadedFile = temporaryUploadedFile;
        // For example, an upload named mixer.prg targets <system directory>/programs/mixer.prg.
        intendedDestinationFile=new File(Core.getSystemDirectory ()
                             , "programs"
                             + File.separator + temporaryUploadedFile.getName());
        newDefinitionName = FileHelper.removeExtension(temporaryUploadedFile);

        String existingDefinitionName = null;
        if(!copyOnly){
            existingDefinitionName = currentLocation.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName();
        }
        // In copy-only mode the existing name stays null, so equals returns false and the state is
        // always DIFF.
        newAndExistingDefinitionNamesMatch=newDefinitionName.equals(existingDefinitionName)? ChangeState.SAME:ChangeState.DIFF;

        locationsToAffect = equipmentToAffect;

        // Whether the destination already exists is captured here, before anything is copied, and
        // later feeds the action lookup.
        destinationFileExistenceState=DestFileState.ABSENT;
        if (intendedDestinationFile.exists()) {
            destinationFileExistenceState=DestFileState.EXISTS;
        }
        filter = CJFileType.program.getHelper();
    }

    @Override
    public void validate(WebBrowserSession wbs) throws CJException{
        //Check to make sure that the new program is valid
        super.validate(wbs);

        //make sure that the program is usable with the target equipment
        boolean allowed = false;
        // Without a node, only a general assignability check is possible; with one, the check is
        // made against that specific equipment.
        if(copyOnly)
            allowed = EquipmentNodeHelper.isUserAssignable(temporaryUploadedFile);
        else
            allowed = new EquipmentNodeHelper((CoreEquipmentNode)currentLocation).isUserAssignableHere(temporaryUploadedFile);

        if (!allowed) {
            String[] params = new String[1];
            params[0] = intendedDestinationFile.getName();
            throw new NotifyUserException("Program_Is_Not_Valid",params);
        }

        //Check the download permissions
        boolean permitted = true;
        // Any failure while reading the marker or checking it leaves permitted true, so only an
        // explicit refusal blocks the upload.
        try {
            Marker marker = Manager.getPermissionsMarkerFromFile(temporaryUploadedFile, ProcessIdentity.Equipment);
            permitted = Manager.isPermitted(PermissionsType.PermitDownload, marker);
        } catch (Exception ignored) {
          //ignored
        }

        if (!permitted) {
            String[] params = {temporaryUploadedFile.getName(), EquipmentNodeHelper.getEquipmentInfo(temporaryUploadedFile).getAuthorName()};
            throw new NotifyUserException("Add_ControlProgram_does_not_allow_downloads", params);
        }
    }

    @Override
    protected void determineAction() throws CJException {
        //now figure out what the action is going to be
        ReferenceState defReferenceState = UploadFileInfo.ReferenceState.ZERO;

        //zero can occur either from non-existent definition or a definition that is only used by this one control program
        if(!copyOnly){
            // Counts the equipment sharing the current node's definition, which includes the node
            // itself. In copy-only mode the state stays ZERO.
            int currentInstanceCount = new EquipmentNodeHelper((CoreEquipmentNode)currentLocation).findEquipmentLikeMe().size();
            defReferenceState=UploadFileInfo.ReferenceState.mapReferenceState(currentInstanceCount);
        }

        ReferenceState newDefReferenceState = UploadFileInfo.ReferenceState.ZERO;
        if(newAndExistingDefinitionNamesMatch ==ChangeState.DIFF){
            // Equipment already using the new definition is counted only when the name changes;
            // when the names match, the count is left at ZERO.
            int newInstanceCount = EquipmentNodeHelper.findEquipmentLike(newDefinitionName, currentLocation.getSession()).size();
            newDefReferenceState =UploadFileInfo.ReferenceState.mapReferenceState(newInstanceCount);
        }

        actions = lookupActions(newAndExistingDefinitionNamesMatch, locationsToAffect, defReferenceState, newDefReferenceState, destinationFileExistenceState, confirmState, copyOnly);
        if (trace.on)
            trace.info("Current upload action state is : " + actions);
    }

    @Override
    protected String assign() throws CJException {
        if(copyOnly){
            AuditLog.logCommentWithDetails(wbs.getOperator(),
                    currentLocation,
                    "Uploaded Equipment File | ",
                    Arrays.asList("Copied the equipment file " + intendedDestinationFile.getName() + " to the server", (auditReason==null ? "":auditReason)));

            //now if other equipment is using the definition then it needs to be reloaded
            String definition = CJFileType.program.getHelper().createStringFromFile(intendedDestinationFile);
            // Finds equipment using the definition built from the copied file. Only the first
            // match, if any, is passed to reloadProgram.
            List<CoreEquipmentNode> affected = EquipmentNodeHelper.findEquipmentLike(definition, currentLocation.getSession());
            if(affected.size() > 0){
                new EquipmentNodeHelper(affected.get(0)).reloadProgram();
            }
            CJFileType.program.getHelper().notifyOfFileChange();
            return null;
        }

        CoreDataSession session = currentLocation.getSession();
        EquipmentNodeHelper helper = new EquipmentNodeHelper((CoreEquipmentNode)currentLocation);
        helper.setAuditlogInfo(wbs.getOperator(), "Uploaded Control Program File | ", auditReason);

        boolean reloadOnly = false;
        List<CoreEquipmentNode> instances = new ArrayList<CoreEquipmentNode>();
        // Turns the chosen action into the list of equipment to change. RELOAD_ALL keeps just the
        // current node and skips the definition change.
        switch (actions.getCoreCreateAction()) {
            case CHANGE_CURRENT:
                instances.add((CoreEquipmentNode)currentLocation);
                break;
            case CHANGE_ALL:
                instances = helper.findEquipmentLikeMe();
                break;
            case CHANGE_PEERS:
                instances = helper.findEquipmentLikeMeInNetwork();
                break;
            case RELOAD_ALL:
                instances.add((CoreEquipmentNode)currentLocation);
                reloadOnly = true;
                break;
            default:
                throw new CJException("Illegal ApplyAction: "+actions.getCoreCreateAction().name());
        }

        // busyCheck runs on the whole instance list before anything is modified.
        busyCheck(instances);

        //now actually change the definition
        if(!reloadOnly){
            // The definition change is committed on its own before the reload. Turning the audit
            // off afterwards keeps reloadProgram from writing a second audit entry for this
            // upload.
            helper.changePrograms(instances, newDefinitionName);
            session.commit();
            helper.setAudit(false);//so we don't do it twice
        }
        // The reload and its commit happen for every action, including RELOAD_ALL.
        helper.reloadProgram();
        session.commit();

        wbs.setDownloadableChange(true);

        CJFileType.program.getHelper().notifyOfFileChange();
        return null;
    }

    @Override
    public void postAssignFailureHandler(){
        // The copied file is removed only when the action set created it new (CREATE_NEW_SAME). A
        // file that already existed is left in place.
        if(actions.getNewFileAction() == CopyAction.CREATE_NEW_SAME && intendedDestinationFile.exists())
            intendedDestinationFile.delete(); //Remove the file we copied over since it didn't work after all
    }


    /**
     * Uses the same selection as assign. ALL returns every node sharing the definition, PEERS
     * returns those in the same network, and anything else returns a fixed-size list holding just
     * the given node.
     */
    public static List<CoreEquipmentNode> getAffected(CoreEquipmentNode equipmentToBeChanged, AffectState affects){
        EquipmentNodeHelper helper = new EquipmentNodeHelper(equipmentToBeChanged);
        if(affects == AffectState.ALL){
            return helper.findEquipmentLikeMe();
        } else if (affects == AffectState.PEERS){
            return helper.findEquipmentLikeMeInNetwork();
        } else {
            return Arrays.asList(equipmentToBeChanged);
        }
    }
}
