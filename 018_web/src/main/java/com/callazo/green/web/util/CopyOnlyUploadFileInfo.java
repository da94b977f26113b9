package com.callazo.green.web.util;

import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * A file that is only copied into the directory of its type: a file of the same name is replaced only when the user confirmed it, and
 * nothing else changes.
 */
public abstract class CopyOnlyUploadFileInfo extends UploadFileInfo {

    CopyOnlyUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, CJFileType type, ConfirmState confirmState) {
        super(wbs);
        this.confirmState = confirmState;
        this.copyOnly = true;
        this.temporaryUploadedFile = temporaryUploadedFile;
        intendedDestinationFile = type.getHelper().createFileFromString(temporaryUploadedFile.getName());
        destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;
        filter = type.getHelper();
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
