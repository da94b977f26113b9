package com.callazo.green.common;

import java.io.File;

/**
 * Services of the product's appliance (see CJProduct.isAOpen).
 */
public class AOpenHelper {
    /** The file someone at the machine puts in the base directory to allow clearing passwords. */
    public static final String CLEAR_PASSWORD_FILE = "clear_password";

    private AOpenHelper() {
    }

    /**
     * Whether physical access to the appliance has been proven, which allows an operator's password
     * to be cleared: the file clear_password is in the base directory (it can only be put there at
     * the machine).
     */
    public static boolean isAllowedToClearPassword() {
        return new File(CJProductDirectories.getBaseDir(), CLEAR_PASSWORD_FILE).isFile();
    }
}
