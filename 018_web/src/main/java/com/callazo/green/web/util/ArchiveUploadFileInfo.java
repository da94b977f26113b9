package com.callazo.green.web.util;

import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * An archive (zip) kept in the archives directory: it is copied into its directory (a file of the same name is replaced only when the user
 * confirmed it) and nothing else changes.
 */
public class ArchiveUploadFileInfo extends CopyOnlyUploadFileInfo {

    ArchiveUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, ConfirmState confirmState) {
        super(wbs, temporaryUploadedFile, CJFileType.archive, confirmState);
    }
}
