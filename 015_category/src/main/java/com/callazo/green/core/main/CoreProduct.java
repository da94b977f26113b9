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

    /** The product name shown to users. */
    public static String getDistName() {
        return System.getProperty("callazo.green.distname", "Building Automation Server");
    }
}
