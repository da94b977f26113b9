package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;

/**
 * Restore mode: the database was restored from a backup and the first-time setup must apply the
 * machine's own settings (time) again. It is marked by the file restore_mode in the data directory,
 * put there with the restored database.
 */
public class RestoreModeHelper {
    static final String MARKER_FILE = "restore_mode";

    private RestoreModeHelper() {
    }

    private static File getMarker() {
        return new File(CJProductDirectories.getDataDir(), MARKER_FILE);
    }

    public static boolean isInRestoreMode() {
        return getMarker().isFile();
    }

    /** Ends restore mode; a marker that cannot be removed is written to the fault log. */
    public static void clearRestoreMode() {
        File marker = getMarker();
        if (marker.exists() && !marker.delete())
            CJProduct.logFault("Cannot remove the restore mode marker " + marker);
    }
}
