package com.callazo.green.web.util;

import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * A calibration file (the values a sensor is corrected with): it is copied into its directory (a file of the same name is replaced only when the user
 * confirmed it) and nothing else changes.
 */
public class CalibrationUploadFileInfo extends CopyOnlyUploadFileInfo {

    CalibrationUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, String dbidString, ConfirmState confirmState, String reason) {
        super(wbs, temporaryUploadedFile, CJFileType.calibration, confirmState);
        this.auditReason = reason;
    }
}
