/*
 * Handles an uploaded view in the UploadFileInfo flow: the constructor resolves the target
 * location and records the upload's states, determineAction derives the copy and apply actions
 * from them, and assign, which reads those actions, replaces views at every affected location.
 * assign needs determineAction to have run first, because it reads actions. When assign fails,
 * postAssignFailureHandler removes the temporary upload.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An uploaded view file: kept in the views directory and, unless only copied, made the only view
 * of its kind of page at the equipment it is uploaded for and at those the user chose to affect
 * too (see getAffected).
 */
public class ViewsUploadFileInfo extends UploadFileInfo {

    ViewsUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, AffectState equipmentToAffect,
                        ConfirmState confirmState, String reason, String dbidString) throws CJException {
        super(wbs);
        // A numeric dbid picks the location, and a non-numeric one aborts the upload; an unknown
        // dbid, or no dbid at all, makes the upload copy-only, so no location is changed.
        if (dbidString != null) {
            try {
                // The node is looked up through the data session of the location set by the
                // superclass constructor.
                currentLocation = currentLocation.getSession().getNode(Long.parseLong(dbidString));
            } catch (NumberFormatException e) {
                throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
            } catch (CoreNotFoundException e) {
                copyOnly = true;
            }
        } else {
            copyOnly = true;
        }
        this.confirmState = confirmState;
        this.auditReason = reason;
        this.temporaryUploadedFile = temporaryUploadedFile;
        this.locationsToAffect = equipmentToAffect;
        // The destination is the file of that name in the views directory.
        intendedDestinationFile = CJFileType.view.getHelper().createFileFromString(temporaryUploadedFile.getName());
        // The existence is taken once, here; determineAction works from this snapshot.
        destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;
        filter = CJFileType.view.getHelper();
    }

    /**
     * @return the location and, as asked, the equipment of the same definition: everywhere (ALL,
     *         SAME) or in its network (PEERS, SAME_PEERS); the location alone otherwise or when it
     *         has no definition
     */
    public static List<CoreNode> getAffected(CoreNode location, AffectState affects) {
        // A null or single-location affect state yields the location alone, as an immutable list.
        if (affects == null || !affects.multiple()) {
            return Collections.singletonList(location);
        }
        List<CoreNode> affected = new ArrayList<CoreNode>();
        // The location comes first, and the loop skips its own instance by dbid so that it is not
        // listed twice.
        affected.add(location);
        try {
            CoreNode definition = location.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            CoreNode network = null;
            // The network is looked up only for the peer modes; a null network means instances in
            // any network are kept.
            if (affects == AffectState.PEERS || affects == AffectState.SAME_PEERS) {
                network = location.findMyNetwork();
            }
            for (CoreEquipmentNode instance : CoreEquipmentNode.getEquipmentInstances(definition)) {
                if (instance.getDbid() == location.getDbid()) {
                    continue;
                }
                try {
                    // For PEERS with the location in network 7, an instance in network 7 is added
                    // and one in network 9 is skipped.
                    if (network == null || instance.findMyNetwork().getDbid() == network.getDbid()) {
                        affected.add(instance);
                    }
                } catch (CoreNotFoundException e) {
                    // instance in no network: not a peer
                }
            }
        } catch (CoreNotFoundException e) {
            // no definition or network: the location alone
        }
        // If the definition or the location's network is missing, the catch leaves the list with
        // the location alone.
        return affected;
    }

    @Override
    protected void determineAction() throws CJException {
        CopyAction copy;
        // A new file is simply created; an existing one is overlaid only once the user has
        // confirmed, and otherwise confirmation is asked for.
        if (destinationFileExistenceState == DestFileState.ABSENT) {
            copy = CopyAction.CREATE_NEW_SAME;
        } else {
            copy = confirmState == ConfirmState.CONFIRMED ? CopyAction.OVERLAY_EXISTING : CopyAction.NEEDS_CONFIRMATION;
        }
        // Copy-only uploads apply nothing; a multiple affect state changes all affected locations,
        // and otherwise only the current one is changed.
        actions = new Actions(copy, copyOnly ? ApplyAction.NONE
                : locationsToAffect != null && locationsToAffect.multiple() ? ApplyAction.CHANGE_ALL : ApplyAction.CHANGE_CURRENT);
    }

    @Override
    protected String assign() throws CJException {
        if (actions.getCoreCreateAction() == ApplyAction.NONE) {
            return null;
        }
        List<CoreNode> affected = getAffected(currentLocation, locationsToAffect);
        // busyCheck runs on the whole list before any location is changed.
        busyCheck(affected);
        ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(intendedDestinationFile, false);
        // A view supporting both lvl5 and wap becomes the only view of each kind at every affected
        // location.
        for (ViewFileUpdateHelper.UiType uiType : ViewFileUpdateHelper.UiType.values()) {
            if (uiType.supports(fileInfo)) {
                ViewFileUpdateHelper.replaceSingleViewOfTypeForAll(affected, uiType, intendedDestinationFile);
            }
        }
        return null;
    }

    @Override
    public void postAssignFailureHandler() {
        // The result of delete is not checked.
        temporaryUploadedFile.delete();
    }
}
