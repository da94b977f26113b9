/*
 * Supplies read-only product, licensing, registration, contact and runtime details for an about
 * view. Each getter reads from one source on every call: CoreProduct static methods, JVM or OS
 * system properties, the core database metadata, or the authentication layer. Nothing is cached.
 * The only instance state is language, which is set through setLanguage and passed to the
 * localized lookups. The address getters turn a null lookup into an empty string, while the name
 * getters return whatever CoreProduct returns.
 */
package com.callazo.green.web.util.lvl5;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.CoreProduct;

public class AboutBean {

    /**
     * Not final, and shared by every instance; it is both the initial value of language and the
     * fixed code used for the vendor name.
     */
    private static String ENGLISH = "en";
    /**
     * Starts as "en", so the localized getters return English text until setLanguage is called.
     */
    private String language = ENGLISH;

    /**
     * Stores the value unchanged, null included; no check is made here, and every later localized
     * getter passes it straight to CoreProduct.
     */
    public void setLanguage(String lang) {
        language = lang;
    }
    
    /**
     * Ignores the language field and always requests the vendor name with the English code.
     */
    public String getEnglishVendorName() {
        return CoreProduct.getVendorName(ENGLISH);
    }

    public String getEnabledFeatures(){
        return CoreProduct.getEnabledFeatures(language);
    }

    public String getAvailableFeatures(){
        return CoreProduct.getAvailableFeatures(language);
    }

    public String getProductName(){
        return  CoreProduct.getDistProductName();
    }

    public String getProductVersion(){
        return CoreProduct.getVersion();
    }

    public String getBuildVersion(){
        return CoreProduct.getBuildVersion();
    }

    public String getBuildDescription(){
        return CoreProduct.getBuildDescription();
    }

    public String getCopyright() { return CoreProduct.getCopyright(); }

    public int getMaxDeviceLimit() { return CoreProduct.getMaxHWDevices(); }

    public int getPointLimit(){
        return CoreProduct.getPointLimit();
    }

    /**
     * Reads the running JVM's own system properties rather than product data; an unset property
     * yields null.
     */
    public String getJavaVmVendor(){
        return System.getProperty("java.vm.vendor");
    }

    public String getJavaVmName(){
        return System.getProperty("java.vm.name");
    }
    public String getJavaVmVersion(){
        return System.getProperty("java.vm.version");
    }

    public boolean isRegistered() {
        return CoreProduct.isRegistered();
    }
    
    public String getRegistrationPhone() {
        return CoreProduct.getRegistrationPhone();
    }

    public String getRegistrationEmail() {
        return CoreProduct.getRegistrationEmail();
    }

    public boolean isEndUser() {
        return CoreProduct.isEndUser();
    }

    public boolean isDeveloper() {
        return CoreProduct.isDeveloper();
    }

    public boolean isDealer() {
        return CoreProduct.isDealer();
    }

    public boolean isOem(){
        return CoreProduct.isOEM();
    }

    /**
     * Despite the getter's name, this returns the registration name from CoreProduct, not the
     * owner name.
     */
    public String getContactName(){
        return CoreProduct.getRegistrationName(language);
    }

    public String getOwnerName(){
        return CoreProduct.getOwnerName(language);
    }

    public String getOwnerAffliation(){
        return CoreProduct.getOwnerAffiliation(language);
    }

    public String getLocationName(){
        return CoreProduct.getLocationName(language);
    }

    /**
     * A null lookup becomes "", so an empty address line prints as nothing; the same null-to-empty
     * rule is repeated for every address line of location, owner, installer and support.
     */
    public String getLocationAddress1(){
        String result = CoreProduct.getLocationAddress1(language);
        return result == null ? "" : result;
    }

    public String getLocationAddress2(){
        String result = CoreProduct.getLocationAddress2(language);
        return result == null ? "" : result;
    }

    public String getLocationAddress3(){
        String result = CoreProduct.getLocationAddress3(language);
        return result == null ? "" : result;
    }

    public String getOwnerAddress1(){
        String result = CoreProduct.getOwnerAddress1(language);
        return result == null ? "" : result;
    }

    public String getOwnerAddress2(){
        String result = CoreProduct.getOwnerAddress2(language);
        return result == null ? "" : result;
    }

    public String getOwnerAddress3(){
        String result = CoreProduct.getOwnerAddress3(language);
        return result == null ? "" : result;
    }

    /**
     * Unlike the installer address getters, this returns the CoreProduct value as is, so it may be
     * null.
     */
    public String getInstallerName() {
        return CoreProduct.getInstallerName(language);
    }

    public String getInstallerAddress1(){
        String result = CoreProduct.getInstallerAddress1(language);
        return result == null ? "" : result;
    }

    public String getInstallerAddress2(){
        String result = CoreProduct.getInstallerAddress2(language);
        return result == null ? "" : result;
    }

    public String getInstallerAddress3(){
        String result = CoreProduct.getInstallerAddress3(language);
        return result == null ? "" : result;
    }

    /**
     * Returns the CoreProduct value unchanged, without the null-to-empty conversion the support
     * address lines apply.
     */
    public String getSupportName(){
        return CoreProduct.getSupportName(language);
    }


    public String getSupportAddress1(){
        String result = CoreProduct.getSupportAddress1(language);
        return result == null ? "" : result;
    }

    public String getSupportAddress2(){
        String result = CoreProduct.getSupportAddress2(language);
        return result == null ? "" : result;
    }

    public String getSupportAddress3(){
        String result = CoreProduct.getSupportAddress3(language);
        return result == null ? "" : result;
    }

    public String getSerialNumber() {
        return CoreProduct.getSerialNumber();
    }
    
    public String getIssueNumber() {
        return CoreProduct.getIssueNumber();
    }

    /**
     * Joins the core database's product name and version with a space, so name "X" and version
     * "1.2" give "X 1.2". A DatabaseException returns "" instead of propagating; other exceptions
     * are not caught here.
     */
    public String getDatabaseType() {
        try {
            BaseDB.DatabaseInfo info = CoreDatabaseServer.getCoreDB().getInfo();
            return info.databaseProductName + " " + info.databaseProductVersion;
        } catch (DatabaseException e) {
            return "";
        }
    }

    /**
     * If either property is unset, Java string concatenation inserts the text "null", e.g. "Linux
     * null".
     */
    public String getServerOS() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    public String getAuthenticationProvider() {
        return Authentication.getActiveProviderName();
    }
}
