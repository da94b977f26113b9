package com.callazo.green.web.util;

import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * A calibration file (the values a sensor is corrected with): it is copied into its directory (a file of the same name is replaced only when the user
 * confirmed it) and nothing else changes.
 */
public class CalibrationUploadFileInfo extends UploadFileInfo {

    CalibrationUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, String dbidString, ConfirmState confirmState, String reason) {
        super(wbs);
        this.auditReason = reason;
        this.confirmState = confirmState;
        this.copyOnly = true;
        this.temporaryUploadedFile = temporaryUploadedFile;
        intendedDestinationFile = CJFileType.calibration.getHelper().createFileFromString(temporaryUploadedFile.getName());
        destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;
        filter = CJFileType.calibration.getHelper();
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
