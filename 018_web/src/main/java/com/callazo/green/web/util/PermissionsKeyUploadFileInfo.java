package com.callazo.green.web.util;

import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * A key of program permissions (which control programs may be opened): it is copied into its directory (a file of the same name is replaced only when the user
 * confirmed it) and nothing else changes.
 */
public class PermissionsKeyUploadFileInfo extends UploadFileInfo {

    PermissionsKeyUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, ConfirmState confirmState) {
        super(wbs);
        this.confirmState = confirmState;
        this.copyOnly = true;
        this.temporaryUploadedFile = temporaryUploadedFile;
        intendedDestinationFile = CJFileType.permissionskey.getHelper().createFileFromString(temporaryUploadedFile.getName());
        destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;
        filter = CJFileType.permissionskey.getHelper();
    }

    @Override
    protected void determineAction() {
        CopyAction copy;
        if (destinationFileExistenceState == DestFileState.ABSENT) {
            copy = CopyAction.CREATE_NEW_SAME;
        } else {
            copy = confirmState == ConfirmState.CONFIRMED ? CopyAction.OVERLAY_EXISTING : CopyAction.NEEDS_CONFIRMATION;
        }
        actions = new Actions(copy, ApplyAction.NONE);
    }

    @Override
    protected String assign() {
        return null;
    }

    @Override
    public void postAssignFailureHandler() {
        temporaryUploadedFile.delete();
    }
}
