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

    /**
     * Whether the licence grants the advanced reporting feature (the report designer). The
     * feature is licensed by the secured property product.config.advreporting; without a verified
     * licence it is not granted.
     */
    public static boolean doesAdvReporting() {
        return "true".equalsIgnoreCase(com.callazo.green.common.CJProduct.getSecuredProperty("product.config.advreporting"));
    }

    /**
     * Whether the licence grants remote data access (the SOAP web services). The feature is
     * licensed by the secured property product.config.soap; without a verified licence it is not
     * granted.
     */
    public static boolean doesSoap() {
        return "true".equalsIgnoreCase(com.callazo.green.common.CJProduct.getSecuredProperty("product.config.soap"));
    }

    /** The product name shown to users. */
    public static String getDistName() {
        return System.getProperty("callazo.green.distname", "Building Automation Server");
    }
}
