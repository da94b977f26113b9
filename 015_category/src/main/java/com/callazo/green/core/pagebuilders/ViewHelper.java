package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The graphics (views) there are to attach to locations: the files of CJFileType.view.
 */
public class ViewHelper {
    /** Is told when the list of available views was read again. */
    public interface ViewInfoUpdateInterface {
        void updateViewInfo();
    }

    /** A view file that can be attached, with its action set entry. */
    public static class AvailableViewInfo {
        private final ActionSetFileInfo info;

        AvailableViewInfo(ActionSetFileInfo info) {
            this.info = info;
        }

        public ActionSetFileInfo getInfo() {
            return info;
        }
    }

    private ViewHelper() {
    }

    /**
     * Reads the available views (waiting until it is done) and tells the listener; a file that
     * cannot be read is written to the fault log and left out.
     * @param updateInterface told when the list was read; may be null
     * @param unused kept for the callers' signature
     * @return the AvailableViewInfos, in file order
     */
    public static List getAvailViewFilesAsListWait(ViewInfoUpdateInterface updateInterface, Object unused) {
        List<AvailableViewInfo> result = new ArrayList<AvailableViewInfo>();
        for (File file : CJFileType.view.getHelper().findAvailable()) {
            try {
                result.add(new AvailableViewInfo(ActionSetFileInfo.getFileInfo(file, false)));
            } catch (CJInvalidFileException e) {
                CJProduct.logFault("Cannot read view " + file, e);
            }
        }
        if (updateInterface != null)
            updateInterface.updateViewInfo();
        return result;
    }
}
