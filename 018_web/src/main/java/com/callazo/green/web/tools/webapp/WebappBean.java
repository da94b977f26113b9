/*
 * Holds one web application as the web app list shows it. It covers its name, whether it is
 * internal, its display name, version, state and startup error message, its description and
 * vendor, and a public and a private data directory, each with its size. No setter checks,
 * converts or links any of these values: each getter returns exactly what its setter was last
 * given, or null, or false for internal, if it was never set.
 */
package com.callazo.green.web.tools.webapp;

/**
 * One web application of the web server as the web app list shows it: an internal one, a built-in or an add-on.
 */
public class WebappBean {
    private String name;
    private boolean internal;
    private String displayName;
    private String version;
    /**
     * The state is kept as free text and compared against nothing here.
     */
    private String state;
    /**
     * Kept on its own, beside the state; nothing here ties one to the other.
     */
    private String startupErrorMessage;
    private String description;
    private String vendor;
    private String publicDataDir;
    /**
     * The directory sizes are text, not numbers, so they come back in whatever form the caller
     * stored them.
     */
    private String publicDataDirSize;
    private String privateDataDir;
    private String privateDataDirSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStartupErrorMessage() {
        return startupErrorMessage;
    }

    public void setStartupErrorMessage(String startupErrorMessage) {
        this.startupErrorMessage = startupErrorMessage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getPublicDataDir() {
        return publicDataDir;
    }

    public void setPublicDataDir(String publicDataDir) {
        this.publicDataDir = publicDataDir;
    }

    public String getPublicDataDirSize() {
        return publicDataDirSize;
    }

    public void setPublicDataDirSize(String publicDataDirSize) {
        this.publicDataDirSize = publicDataDirSize;
    }

    public String getPrivateDataDir() {
        return privateDataDir;
    }

    public void setPrivateDataDir(String privateDataDir) {
        this.privateDataDir = privateDataDir;
    }

    public String getPrivateDataDirSize() {
        return privateDataDirSize;
    }

    /**
     * The private directory and its size are set separately, so the size can be left null while
     * the directory is set.
     */
    public void setPrivateDataDirSize(String privateDataDirSize) {
        this.privateDataDirSize = privateDataDirSize;
    }
}
