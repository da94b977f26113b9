package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;

import java.util.HashSet;
import java.util.Set;

/**
 * What a CCN discovery knows of one device: its address, what the device says it is (its model,
 * the equipment definition that fits it), the database's device and equipment for it, the state
 * found (see the state codes) and how far a download to it is. The user may change the name, the
 * location, the model and the usage of a device found; those setters mark what changed, so that
 * applying the changes knows what to write. The "Internal" setters follow a change in the
 * database and mark nothing.
 */
public class DiscoveredDevice {
    /** The device is not in the database. */
    public static final short STATE_NEW = 0;
    /** The device is in the database and matches it. */
    public static final short STATE_EXISTING = 1;
    /** The device does not answer. */
    public static final short STATE_NO_COMM = 2;
    /** The device's model differs from the database's. */
    public static final short STATE_MISMATCH = 3;
    /** The equipment definition does not fit the device. */
    public static final short STATE_EQ_DEF_MISMATCH = 4;
    /** The device is assigned to equipment of the database (found there, not scanned). */
    public static final short STATE_ASSIGNED = 5;
    /** The device is of another type than the database's. */
    public static final short STATE_TYPE_MISMATCH = 6;
    /** The device has to be scanned again. */
    public static final short STATE_RESCAN_REQUIRED = 7;

    /** How the device's usage is kept: its tables only, with equipment of an integrator, or deleted. */
    public static final int USAGE_TABLES = 0;
    public static final int USAGE_INTEGRATOR = 1;
    public static final int USAGE_DELETE = 2;

    /** Where a download to the device stands. */
    public enum DownloadState {
        NONE, DOWNLOAD_REQUIRED, DOWNLOADING, DOWNLOAD_FAILED
    }

    private int bus;
    private int element;
    private String deviceName = "";
    private String eqDisplayName = "";
    private String model = "";
    private String defaultModel = "";
    private String modelName = "";
    private String description = "";
    private String equDef = "";
    private String defaultEquDef = "";
    private String geoGqlLoc = "";
    private String ivuIntegrator;
    private CcnAddress integratorAddress;
    private Long dbid;
    private Long equipmentDbid;
    private short state = STATE_NEW;
    private int usage = USAGE_TABLES;
    private boolean router;
    private boolean gateway;
    private boolean defaultEqAssigned;
    private DownloadState downloadState = DownloadState.NONE;
    private int downloadPercent;
    private String downloadError = "";
    private final Set<String> changed = new HashSet<String>();

    public int getBus() {
        return bus;
    }

    public void setBus(int bus) {
        this.bus = bus;
    }

    public int getElement() {
        return element;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public CcnAddress getCcnAddress() {
        return new CcnAddress(bus, element);
    }

    /** "bus,element". */
    public String addressToString() {
        return bus + "," + element;
    }

    /** The name the device gives itself. */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The display name of the device's equipment. */
    public String getEqDisplayName() {
        return eqDisplayName;
    }

    /** A name the user gave the equipment. */
    public void setEqDisplayName(String eqDisplayName) {
        this.eqDisplayName = eqDisplayName;
        changed.add("eqDisplayName");
    }

    public void setEqDisplayNameInternal(String eqDisplayName) {
        this.eqDisplayName = eqDisplayName;
    }

    /** The model number the database has for the device. */
    public String getModel() {
        return model;
    }

    /** A model number the user chose for the device. */
    public void setModel(String model) {
        this.model = model;
        changed.add("model");
    }

    public void setModelInternal(String model) {
        this.model = model;
    }

    /** The model number the device itself reports. */
    public String getDefaultModel() {
        return defaultModel;
    }

    public void setDefaultModel(String defaultModel) {
        this.defaultModel = defaultModel;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The equipment definition used for the device. */
    public String getEquDef() {
        return equDef;
    }

    public void setEquDef(String equDef) {
        this.equDef = equDef;
        changed.add("equDef");
    }

    /** The equipment definition that fits the device's model; "" when none does. */
    public String getDefaultEquDef() {
        return defaultEquDef;
    }

    public void setDefaultEquDef(String defaultEquDef) {
        this.defaultEquDef = defaultEquDef;
    }

    /** The location (a path of the geographic tree) of the device's equipment. */
    public String getGeoGqlLoc() {
        return geoGqlLoc;
    }

    public void setGeoGqlLoc(String geoGqlLoc) {
        this.geoGqlLoc = geoGqlLoc;
        changed.add("geoGqlLoc");
    }

    public void setGeoGqlLocInternal(String geoGqlLoc) {
        this.geoGqlLoc = geoGqlLoc;
    }

    /** The reference name of the integrator the device's equipment is to go under. */
    public String getIvuIntegrator() {
        return ivuIntegrator;
    }

    public void setIvuIntegrator(String ivuIntegrator) {
        this.ivuIntegrator = ivuIntegrator;
        changed.add("ivuIntegrator");
    }

    /** The CCN address of the integrator that downloads the device; null when none does. */
    public CcnAddress getIntegratorAddress() {
        return integratorAddress;
    }

    public void setIntegratorAddress(CcnAddress integratorAddress) {
        this.integratorAddress = integratorAddress;
    }

    /** The dbid of the device's node; null when the database has none. */
    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    /** The dbid of the device's equipment; null when the database has none. */
    public Long getEquipmentDbid() {
        return equipmentDbid;
    }

    public void setEquipmentDbid(Long equipmentDbid) {
        this.equipmentDbid = equipmentDbid;
    }

    /** The state code (STATE_...). */
    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    /** The user accepted the device's other type: it is to be scanned again. */
    public void setTypeResolved() {
        if (state == STATE_TYPE_MISMATCH)
            state = STATE_RESCAN_REQUIRED;
        changed.add("type");
    }

    /** How the device is to be kept (USAGE_...). */
    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
        changed.add("usage");
    }

    public boolean getIsRouter() {
        return router;
    }

    public void setIsRouter(boolean router) {
        this.router = router;
    }

    public boolean getIsGateway() {
        return gateway;
    }

    public void setIsGateway(boolean gateway) {
        this.gateway = gateway;
    }

    /** Whether the device's equipment is the generic one (no definition fits its model). */
    public boolean getIsDefaultEqAssinged() {
        return defaultEqAssigned;
    }

    public void setIsDefaultEqAssigned(boolean defaultEqAssigned) {
        this.defaultEqAssigned = defaultEqAssigned;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    /** How far a download to the device is, 0 to 100. */
    public int getDownloadPercent() {
        return downloadPercent;
    }

    public void setDownloadPercent(int downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    /** The error of the last download; "" for none. */
    public String getDownloadError() {
        return downloadError;
    }

    public void setDownloadError(String downloadError) {
        this.downloadError = downloadError;
    }

    /** Whether the user changed the field (eqDisplayName, model, equDef, geoGqlLoc, ivuIntegrator, usage, type). */
    public boolean isChanged(String field) {
        return changed.contains(field);
    }

    /** Forgets the changes, once they are applied. */
    public void clearChanges() {
        changed.clear();
    }

    @Override
    public String toString() {
        return "(" + addressToString() + ") " + deviceName + " model " + defaultModel + " state " + state;
    }
}
