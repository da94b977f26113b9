/*
 * Holds project-level settings as a plain bean: eight text fields and twenty-one boolean flags
 * declared here, each with its own getter and setter that stores or returns the value as given. No
 * setter validates its input or touches another field, so any order of calls gives the same state.
 * Text fields start as empty strings and flags start as false, so a new object reads as blank with
 * every option off until its setters are called.
 */
package com.callazo.salamander.foundation.project;

public class Settings extends Instance {

    /**
     * Each text field starts as an empty string rather than null, so its getter returns "" until a
     * setter runs; if a setter is given null, the getter then returns null.
     */
    private String companyName = "";
    private String projectName = "";
    private String sectionNumber = "";
    private String projectNumber = "";
    private String workStationsProvided  = "";
    /**
     * Counts and sizes such as the number of kiosks are kept as text and never parsed here, so a
     * value like "3" or "three" is stored and returned unchanged.
     */
    private String numberOfKiosks = "";
    private String sizeOfKiosks = "";
    /**
     * The disable period is stored apart from the allowDisable flag; setting one never changes or
     * checks the other, so a period can be present while disabling is off.
     */
    private String disablePeriod = "";


    /**
     * The flags are primitive booleans, so each reads false until it is set and can never be null.
     */
    private boolean bacnet;
    private boolean webUI;
    private boolean existingNetworkBackbone;
    private boolean modem;
    private boolean locationSpecificPrivileges;
    private boolean pneumatics;
    private boolean retrofit;
    private boolean reuse;
    private boolean allowDisable;
    private boolean thermographics;
    private boolean limitBidders;
    /**
     * The field is named isMetric, so its accessors are isMetric() and setMetric(); the setter
     * needs no "this." because its parameter, metric, does not shadow the field.
     */
    private boolean isMetric;
    private boolean wap;
    private boolean graphicProgramming;
    private boolean webServices;
    private boolean customReports;
    private boolean csi2004Format;
    private boolean environmentalIndex;
    private boolean energyReports;
    private boolean sustainabilityKiosk;
    private boolean timeSpanGraphicReplay;

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Like every text setter here, this keeps the reference it is given, so null or blank input is
     * stored as is.
     */
    public void setCompanyName(final String companyName) {
        this.companyName = companyName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }

    public String getSectionNumber() {
        return sectionNumber;
    }

    public void setSectionNumber(final String sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(final String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getWorkStationsProvided() {
        return workStationsProvided;
    }

    public void setWorkStationsProvided(final String workStationsProvided) {
        this.workStationsProvided = workStationsProvided;
    }

    public String getNumberOfKiosks() {
        return numberOfKiosks;
    }

    public void setNumberOfKiosks(final String numberOfKiosks) {
        this.numberOfKiosks = numberOfKiosks;
    }

    public String getSizeOfKiosks() {
        return sizeOfKiosks;
    }

    public void setSizeOfKiosks(final String sizeOfKiosks) {
        this.sizeOfKiosks = sizeOfKiosks;
    }

    public boolean isBacnet() {
        return bacnet;
    }

    /**
     * Each flag setter overwrites the previous value and has no effect on any other field.
     */
    public void setBacnet(final boolean bacnet) {
        this.bacnet = bacnet;
    }

    public boolean isWebUI() {
        return webUI;
    }

    public void setWebUI(final boolean webUI) {
        this.webUI = webUI;
    }

    public boolean isExistingNetworkBackbone() {
        return existingNetworkBackbone;
    }

    public void setExistingNetworkBackbone(final boolean existingNetworkBackbone) {
        this.existingNetworkBackbone = existingNetworkBackbone;
    }

    public boolean isModem() {
        return modem;
    }

    public void setModem(final boolean modem) {
        this.modem = modem;
    }

    public boolean isLocationSpecificPrivileges() {
        return locationSpecificPrivileges;
    }

    public void setLocationSpecificPrivileges(final boolean locationSpecificPrivileges) {
        this.locationSpecificPrivileges = locationSpecificPrivileges;
    }

    public boolean isPneumatics() {
        return pneumatics;
    }

    public void setPneumatics(final boolean pneumatics) {
        this.pneumatics = pneumatics;
    }

    public boolean isRetrofit() {
        return retrofit;
    }

    public void setRetrofit(final boolean retrofit) {
        this.retrofit = retrofit;
    }

    public boolean isReuse() {
        return reuse;
    }

    public void setReuse(final boolean reuse) {
        this.reuse = reuse;
    }

    public boolean isAllowDisable() {
        return allowDisable;
    }

    public void setAllowDisable(final boolean allowDisable) {
        this.allowDisable = allowDisable;
    }

    public String getDisablePeriod() {
        return disablePeriod;
    }

    public void setDisablePeriod(final String disablePeriod) {
        this.disablePeriod = disablePeriod;
    }

    public boolean isThermographics() {
        return thermographics;
    }

    public void setThermographics(final boolean thermographics) {
        this.thermographics = thermographics;
    }

    public boolean isLimitBidders() {
        return limitBidders;
    }

    public void setLimitBidders(final boolean limitBidders) {
        this.limitBidders = limitBidders;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public boolean isWap() {
        return wap;
    }

    public void setWap(boolean wap) {
        this.wap = wap;
    }

    public boolean isGraphicProgramming() {
        return graphicProgramming;
    }

    public void setGraphicProgramming(boolean graphicProgramming) {
        this.graphicProgramming = graphicProgramming;
    }

    public boolean isWebServices() {
        return webServices;
    }

    public void setWebServices(boolean webServices) {
        this.webServices = webServices;
    }

    public boolean isCustomReports() {
        return customReports;
    }

    public void setCustomReports(boolean customReports) {
        this.customReports = customReports;
    }

    public boolean isCsi2004Format() {
        return csi2004Format;
    }

    public void setCsi2004Format(boolean csi2004Format) {
        this.csi2004Format = csi2004Format;
    }

    public boolean isEnvironmentalIndex() {
        return environmentalIndex;
    }

    public void setEnvironmentalIndex(boolean environmentalIndex) {
        this.environmentalIndex = environmentalIndex;
    }

    public boolean isEnergyReports() {
        return energyReports;
    }

    public void setEnergyReports(boolean energyReports) {
        this.energyReports = energyReports;
    }

    public boolean isSustainabilityKiosk() {
        return sustainabilityKiosk;
    }

    /**
     * This setter takes a Boolean object while its field is primitive; the value is auto-unboxed,
     * so passing null throws a NullPointerException instead of clearing the flag.
     */
    public void setSustainabilityKiosk(Boolean sustainabilityKiosk) {
        this.sustainabilityKiosk = sustainabilityKiosk;
    }

    public boolean isTimeSpanGraphicReplay() {
        return timeSpanGraphicReplay;
    }

    public void setTimeSpanGraphicReplay(boolean timeSpanGraphicReplay) {
        this.timeSpanGraphicReplay = timeSpanGraphicReplay;
    }

}
