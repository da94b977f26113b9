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

    private static String secured(String name) {
        return com.callazo.green.common.CJProduct.getSecuredProperty(name);
    }

    /** The secured property; "" when it is not set (the login page shows these texts). */
    private static String securedText(String name) {
        String value = secured(name);
        return value == null ? "" : value;
    }

    private static boolean securedFlag(String name) {
        return "true".equalsIgnoreCase(secured(name));
    }

    private static int securedNumber(String name) {
        String value = secured(name);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A product setting (see CJProduct.getProperty) that is on unless set to "false". */
    private static boolean settingOn(String name) {
        return !"false".equalsIgnoreCase(com.callazo.green.common.CJProduct.getProperty(name));
    }

    /** A product setting that is off unless set to "true". */
    private static boolean settingOff(String name) {
        return "true".equalsIgnoreCase(com.callazo.green.common.CJProduct.getProperty(name));
    }

    /** This program: the server. */
    public static com.callazo.green.common.CJProduct.Product getProduct() {
        return com.callazo.green.common.CJProduct.Product.DEFAULT;
    }

    public static void logFault(String message, Throwable cause) {
        com.callazo.green.common.CJProduct.logFault(message, cause);
    }

    /** Whether developer mode is on for the whole product (see CJProduct.isDeveloper). */
    public static boolean isDeveloper() {
        return com.callazo.green.common.CJProduct.isDeveloper();
    }

    public static File getWebrootDir() {
        return CJProductDirectories.getWebrootDir();
    }

    public static String getDistProductName() {
        return com.callazo.green.common.CJProduct.getDistProductName();
    }

    /** The product's version: the setting callazo.green.version, else the build's version. */
    public static String getVersion() {
        String version = com.callazo.green.common.CJProduct.getProperty("callazo.green.version");
        return version != null ? version : getBuildVersion();
    }

    public static String getBuildVersion() {
        return com.callazo.green.common.CJProduct.getBuildVersion();
    }

    public static String getBuildDescription() {
        return com.callazo.green.common.CJProduct.getBuildDescription();
    }

    /** Whether this is a released build: its version is a release, not a development or snapshot one. */
    public static boolean isReleased() {
        String version = getBuildVersion();
        return !version.equals("development") && !version.endsWith("-SNAPSHOT");
    }

    /** The copyright line shown in the about page (setting callazo.green.copyright). */
    public static String getCopyright() {
        String copyright = com.callazo.green.common.CJProduct.getProperty("callazo.green.copyright");
        return copyright == null ? "" : copyright;
    }

    /** The vendor's name (setting callazo.green.vendor); the same in every language. */
    public static String getVendorName(String language) {
        String vendor = com.callazo.green.common.CJProduct.getProperty("callazo.green.vendor");
        return vendor == null ? "" : vendor;
    }

    /** The first-time setup runs on a new installation unless the setting callazo.green.systemstartup is "false". */
    public static boolean doesSystemStartup() {
        return settingOn("callazo.green.systemstartup");
    }

    /** The geographic tree is the default start tree unless the setting callazo.green.geotree is "false". */
    public static boolean doesGeoTree() {
        return settingOn("callazo.green.geotree");
    }

    /** The login page shows the licence information unless the setting callazo.green.showlicenseinfo is "false". */
    public static boolean doesShowLicenseInfo() {
        return settingOn("callazo.green.showlicenseinfo");
    }

    /** Whether logging of bad URLs and the like is cut down (setting callazo.green.limitlogs). */
    public static boolean doesLimitLogs() {
        return settingOff("callazo.green.limitlogs");
    }

    /** Automatic login is a licensed feature (Feature.AutoLogin). */
    public static boolean doesAutoLogin() {
        return com.callazo.green.common.Feature.AutoLogin.isSupported();
    }

    public static boolean doesCcnProtocol() {
        return com.callazo.green.common.CJProduct.doesCcnProtocol();
    }

    public static boolean doesCMnetProtocol() {
        return com.callazo.green.common.CJProduct.doesCMnetProtocol();
    }

    /*
     * What the licence grants. Licences are signed with the maker's key, which this build does not
     * hold, so none is ever verified: nothing is granted, limits are 0 and the licence's
     * registration data is missing (null, or "" where the caller prints it).
     */

    public static boolean doesSecurityDomains() {
        return securedFlag("product.config.securitydomains");
    }

    public static boolean doesHierSchedules() {
        return securedFlag("product.config.hierschedules");
    }

    public static boolean doesDelayedActions() {
        return securedFlag("product.config.delayedactions");
    }

    public static boolean doesScheduledActions() {
        return securedFlag("product.config.scheduledactions");
    }

    public static boolean doesSingleViewAssignment() {
        return securedFlag("product.config.singleviewassignment");
    }

    public static boolean doesRestrictInputDuringDownload() {
        return securedFlag("product.config.restrictinputduringdownload");
    }

    public static boolean hasInstallerReportPrivileges() {
        return securedFlag("product.config.installerreports");
    }

    public static int getMaxHWDevices() {
        return securedNumber("product.config.maxhwdevices");
    }

    public static int getPointLimit() {
        return securedNumber("product.config.pointlimit");
    }

    /** The features the licence enables, comma-separated; none without a licence. */
    public static String getEnabledFeatures(String language) {
        StringBuilder names = new StringBuilder();
        for (com.callazo.green.common.Feature feature : com.callazo.green.common.Feature.values()) {
            if (feature.isSupported())
                names.append(names.length() == 0 ? "" : ", ").append(feature.name());
        }
        return names.toString();
    }

    /** The features a licence can enable, comma-separated. */
    public static String getAvailableFeatures(String language) {
        StringBuilder names = new StringBuilder();
        for (com.callazo.green.common.Feature feature : com.callazo.green.common.Feature.values())
            names.append(names.length() == 0 ? "" : ", ").append(feature.name());
        return names.toString();
    }

    public static boolean isRegistered() {
        return com.callazo.green.common.CJProduct.isRegistered();
    }

    public static boolean isEndUser() {
        return "enduser".equals(secured("license.type"));
    }

    public static boolean isDealer() {
        return "dealer".equals(secured("license.type"));
    }

    public static boolean isOEM() {
        return "oem".equals(secured("license.type"));
    }

    public static String getSerialNumber() {
        String value = secured("license.serialnumber");
        return value == null ? "" : value;
    }

    public static String getIssueNumber() {
        String value = secured("license.issue");
        return value == null ? "" : value;
    }

    public static String getRegistrationName(String language) {
        return securedText("registration.name");
    }

    public static String getRegistrationPhone() {
        return securedText("registration.phone");
    }

    public static String getRegistrationEmail() {
        return securedText("registration.email");
    }

    public static String getOwnerName(String language) {
        return secured("owner.name");
    }

    public static String getOwnerAffiliation(String language) {
        return secured("owner.affiliation");
    }

    public static String getOwnerAddress1(String language) {
        return secured("owner.address1");
    }

    public static String getOwnerAddress2(String language) {
        return secured("owner.address2");
    }

    public static String getOwnerAddress3(String language) {
        return secured("owner.address3");
    }

    public static String getLocationName(String language) {
        return secured("location.name");
    }

    public static String getLocationAddress1(String language) {
        return secured("location.address1");
    }

    public static String getLocationAddress2(String language) {
        return secured("location.address2");
    }

    public static String getLocationAddress3(String language) {
        return secured("location.address3");
    }

    public static String getInstallerName(String language) {
        return secured("installer.name");
    }

    public static String getInstallerAddress1(String language) {
        return secured("installer.address1");
    }

    public static String getInstallerAddress2(String language) {
        return secured("installer.address2");
    }

    public static String getInstallerAddress3(String language) {
        return secured("installer.address3");
    }

    public static String getSupportName(String language) {
        return secured("support.name");
    }

    public static String getSupportAddress1(String language) {
        return secured("support.address1");
    }

    public static String getSupportAddress2(String language) {
        return secured("support.address2");
    }

    public static String getSupportAddress3(String language) {
        return secured("support.address3");
    }
}
