package com.callazo.green.core.tools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ui.UserSession;

/**
 * Sends the changes a user made to the field devices once the user is done (closes the session or
 * reloads), when automatic download is on. Automatic download is a licensed feature
 * (Feature.AutoDownload).
 */
public class AutoDownloadTool {
    /**
     * @return whether downloads were started; never without the licensed feature
     */
    public boolean autodownload(UserSession session) throws CJException {
        if (!Feature.AutoDownload.isSupported())
            return false;
        throw new CJException("Automatic download is not available");
    }
}
