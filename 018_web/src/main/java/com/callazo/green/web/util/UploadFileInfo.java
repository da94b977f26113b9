/*
 * Base for a single web file upload. create reads the request parameters and builds a subclass
 * chosen by file type. Callers then run validate, which checks privilege, file presence and
 * extension, calls the subclass's determineAction and asks for confirmation if needed. Next they
 * call finish, which runs assign and, on failure, postAssignFailureHandler. lookupActions is a
 * shared decision table that turns change, reference, destination and confirmation states into a
 * copy action and an apply action. Subclasses share state through the protected fields set in
 * their constructors and in determineAction.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;

public abstract class UploadFileInfo {

    private static final CJTrace trace = new CJTrace(UploadFileInfo.class);

    protected File intendedDestinationFile;
    protected File temporaryUploadedFile;
    protected File originalIntendedFile;

    protected FileFilter filter;

    protected WebBrowserSession wbs;
    protected CoreNode currentLocation;

    protected boolean copyOnly;

    protected AffectState locationsToAffect;
    protected ChangeState newAndExistingDefinitionNamesMatch;
    protected DestFileState destinationFileExistenceState;

    protected ConfirmState confirmState;
    protected String auditReason;

    /**
     * Null until determineAction sets it; validate allows null, while subclass assign methods read
     * it.
     */
    protected Actions actions;

    /**
     * Pairs the copy action with the apply action. getNewFileAction returns the first and
     * getCoreCreateAction returns the second.
     */
    protected static class Actions {

        CopyAction copyAction;
        ApplyAction applyAction;

        public Actions(CopyAction copyAction, ApplyAction applyAction) {
            this.copyAction = copyAction;
            this.applyAction = applyAction;
        }

        public CopyAction getNewFileAction() {
            return copyAction;
        }

        public ApplyAction getCoreCreateAction() {
            return applyAction;
        }
    }

    protected enum CopyAction {
        OVERLAY_EXISTING, NEEDS_CONFIRMATION, CREATE_NEW_SAME, UNKNOWN
    }

    protected enum ApplyAction {
        CHANGE_ALL, CHANGE_PEERS, CHANGE_SAME, CHANGE_SAME_PEERS, CHANGE_CURRENT, RELOAD_ALL, NONE, UNKNOWN
    }

    protected enum ChangeState {
        SAME, DIFF, UNKNOWN
    }

    protected enum ConfirmState {
        CONFIRMED, UNCONFIRMED
    }

    protected enum ReferenceState {
        ZERO, SINGLE, MANY, UNKNOWN;
        public boolean in(ReferenceState[] set) {
            for (ReferenceState state : set) {
                if (this == state) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Joins the states with commas, for example [ZERO, MANY] gives "ZERO,MANY" and an empty
         * array gives "".
         */
        public static String toString(ReferenceState[] refStateArray) {
            StringBuffer retVal = new StringBuffer();
            for (int i = 0; i < refStateArray.length; i++) {
                ReferenceState referenceState = refStateArray[i];
                retVal.append(refStateArray[i] + (i == refStateArray.length - 1 ? "" : ","));
            }
            return retVal.toString();
        }


        /**
         * Negative counts also map to ZERO. For example, 0 gives ZERO, 1 gives SINGLE and 2 or
         * more gives MANY.
         */
        public static ReferenceState mapReferenceState(int count){
            return count <=0?ZERO : count == 1? SINGLE:MANY;
        }
    }

    protected enum DestFileState {
        EXISTS, ABSENT, UNKNOWN
    }

    UploadFileInfo(WebBrowserSession wbs) {
       this.wbs = wbs;
       // Subclasses may later replace this location, as the screen-file handler does with its
       // device.
       currentLocation = wbs.getCurrentLocation();
    }

    public File getFileDestination() {
        return intendedDestinationFile;
    }

    public File getTemporaryUploadedFile() {
        return temporaryUploadedFile;
    }

    /**
     * The checks run in order: privilege first, then file presence, then extension. filter must
     * already have been set by the subclass constructor, and determineAction runs only after all
     * three checks pass.
     */
    public void validate(WebBrowserSession session) throws CJException {
        if (!hasUploadPrivilege(session))
            throw new NotifyUserException("Invalid_privileges_for_file_upload");
        if (temporaryUploadedFile == null)
            throw new NotifyUserException("File_not_found");
        if (!filter.accept(temporaryUploadedFile)) {
            throw new NotifyUserException("Unsupported_uploaded_file_extension",
                                           new Object[]{FileHelper.getExtension(temporaryUploadedFile)});
        }

        determineAction();

        // NEEDS_CONFIRMATION becomes a prompt naming the destination file, and the user resubmits
        // with confirmed set.
        if (actions != null && actions.getNewFileAction() == CopyAction.NEEDS_CONFIRMATION)
            throw new ConfirmMessageException("Confirm_file_replace", new Object[]{intendedDestinationFile});
    }

    protected boolean hasUploadPrivilege(WebBrowserSession session) {
        return session.getOperator().hasFunctionalPrivilege(214);
    }

    protected abstract void determineAction() throws CJException;

    /**
     * Checked and runtime failures alike run the subclass cleanup, get traced, and are rethrown
     * unchanged.
     */
    public String finish(WebBrowserSession wbs) throws CJException {
        try {
            return assign();
        } catch (CJException e) {
            postAssignFailureHandler();
            trace.error("failed to apply the new definition", e);
           throw e;
        } catch (RuntimeException e) {
            postAssignFailureHandler();
            trace.error("got runtime exception...", e);
            throw e;
        }
    }

    protected abstract String assign() throws CJException;

    public abstract void postAssignFailureHandler();

    public Actions lookupActions(ChangeState changeState, AffectState affectState, ReferenceState internalReferences, ReferenceState externalReferences,
                                 DestFileState destFileState, ConfirmState confirmState, boolean copyOnly) {
        // A change reaches outside the uploading item when any external reference exists, or when
        // the name is unchanged and there are many internal references.
        boolean affectsExternal = externalReferences == ReferenceState.SINGLE || externalReferences == ReferenceState.MANY;
        boolean affectsOutsideSelf = (changeState == ChangeState.SAME && internalReferences == ReferenceState.MANY) || affectsExternal;
        CopyAction copyAction = CopyAction.UNKNOWN;
        // An absent destination always means CREATE_NEW_SAME. Otherwise, an unconfirmed request
        // needs confirmation when it affects outside itself. For example, DIFF with SINGLE
        // internal, MANY external, EXISTS and UNCONFIRMED gives NEEDS_CONFIRMATION even for ALL,
        // through the second test.
        if (destFileState == DestFileState.ABSENT) {
            copyAction = CopyAction.CREATE_NEW_SAME;
        } else {
            if (affectState != AffectState.ALL && affectsOutsideSelf && confirmState == ConfirmState.UNCONFIRMED) {
                copyAction = CopyAction.NEEDS_CONFIRMATION;
            } else {
                if (changeState == ChangeState.DIFF && affectsExternal
                        && destFileState == DestFileState.EXISTS && confirmState == ConfirmState.UNCONFIRMED)
                    copyAction = CopyAction.NEEDS_CONFIRMATION;
                else
                    copyAction = CopyAction.OVERLAY_EXISTING;
            }
        }
        // For copy-only uploads, an absent destination gives NONE and anything else gives
        // RELOAD_ALL. Otherwise SAME gives RELOAD_ALL and DIFF follows the affect state, with ONE
        // or any other value giving CHANGE_CURRENT.
        ApplyAction applyAction = ApplyAction.UNKNOWN;
        if (copyOnly) {
            if (destFileState == DestFileState.ABSENT){
                applyAction = ApplyAction.NONE;
            }
            else applyAction =ApplyAction.RELOAD_ALL;
        }
        else if (changeState == ChangeState.SAME) {
            applyAction = ApplyAction.RELOAD_ALL;
        } else {
            if (affectState == AffectState.PEERS)
                applyAction = ApplyAction.CHANGE_PEERS;
            else if (affectState == AffectState.SAME)
                applyAction = ApplyAction.CHANGE_SAME;
            else if (affectState == AffectState.SAME_PEERS)
                applyAction = ApplyAction.CHANGE_SAME_PEERS;
            else if (affectState == AffectState.ALL)
                applyAction = ApplyAction.CHANGE_ALL;
            else
                applyAction = ApplyAction.CHANGE_CURRENT;
        }
        return new Actions(copyAction, applyAction);
    }

    public static UploadFileInfo create(WebBrowserSession wbs, Map parameters, File temporaryUploadedFile) throws CJException {
        final String type = (String) parameters.get("fileType");
        final CJFileType fileType = CJFileType.getType(type);
        final AffectState equipmentToAffect = AffectState.getState((String) parameters.get("affectall"));
        // Only a value of "true", in any letter case, counts as confirmed; a missing parameter
        // gives UNCONFIRMED.
        final ConfirmState confirmed = "true".equalsIgnoreCase((String) parameters.get("confirmed")) ? ConfirmState.CONFIRMED : ConfirmState.UNCONFIRMED;
        final String changeReason = (String) parameters.get("changeReasonText");
        final String dbidString = (String) parameters.get("newdbid");

        wbs.getCurrentLocation().getSession().setAuditEnabled(false);

        UploadFileInfo uploadInfo;

        // Each file type builds its own handler with only the parameters it uses; an unlisted type
        // throws a runtime exception.
        switch (fileType) {
            case program:
                uploadInfo = new ProgramUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed,
                        changeReason, dbidString);
                break;
            case view:
                uploadInfo = new ViewsUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed,
                        changeReason, dbidString);
                break;
            case screenfile:
                uploadInfo = new ScreenFileUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed, changeReason);
                break;
            case library:
                uploadInfo = new LibraryUploadFileInfo(wbs, temporaryUploadedFile);
                break;
            case erl:
                uploadInfo = new ERLUploadFileInfo(wbs, temporaryUploadedFile, dbidString);
                break;
            case calibration:
                uploadInfo = new CalibrationUploadFileInfo(wbs, temporaryUploadedFile, dbidString, confirmed, changeReason);
                break;
            case permissionskey:
                uploadInfo = new PermissionsKeyUploadFileInfo(wbs, temporaryUploadedFile, confirmed);
                break;
            case driver:
                uploadInfo = new DriverUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed, changeReason);
                break;
            case tzupdater:
                uploadInfo = new TzupdaterUploadFileInfo(wbs, temporaryUploadedFile, confirmed);
                break;
            case archive:
                uploadInfo = new ArchiveUploadFileInfo(wbs, temporaryUploadedFile, confirmed);
                break;
            default:
                throw new CJRuntimeException("Invalid download type " + fileType.toString());
        }

        return uploadInfo;
    }

    public String getRedirectURL() {
        return "/_common/lvl5/util/uploadfile.jsp";
    }

    protected void busyCheck(List locations) throws NotifyUserException {
        // Throws if NetworkStatus reports any of the given locations busy, so callers run this
        // before changing anything.
        if (new NetworkStatus().isAnyBusy(locations))
            throw new NotifyUserException("System_Changes_in_Progress_try_later");
    }
}
