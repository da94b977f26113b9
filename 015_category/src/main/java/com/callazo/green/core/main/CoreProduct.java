package com.callazo.green.core.main;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;

/**
 * Facts about the installed product and its current system.
 */
public class CoreProduct {
    /** Names the current system (its directory below the webroot); default "system". */
    public static final String SYSTEM_NAME_PROPERTY = "callazo.green.system";

    private CoreProduct() {
    }

    /** The directory of the current system, below the webroot. */
    public static File getSystemDir() {
        String name = System.getProperty(SYSTEM_NAME_PROPERTY, "system");
        return new File(CJProductDirectories.getWebrootDir(), name);
    }

    /**
     * Whether developer mode is on for the user: for the whole product (see CJProduct.isDeveloper)
     * or for the user's session alone (switched on by a passed developer challenge).
     * @param user the user's session; null for the server itself
     */
    public static boolean isDeveloper(com.callazo.green.core.ui.UserSession user) {
        return com.callazo.green.common.CJProduct.isDeveloper() || (user != null && user.getIsDeveloperEnabledFlag());
    }

    /** The product name shown to users. */
    public static String getDistName() {
        return System.getProperty("callazo.green.distname", "Building Automation Server");
    }
}
