package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.download.api.TaskSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * What a discovery knows of one device, as pages show it: the device's address, its database node,
 * how it compares with the database (CoreState), what it needs downloaded, and the errors met.
 */
public class UIDeviceData {
    /** How the device found compares with the database, or what is being done with it. */
    public enum CoreState {
        NEW, EXISTING, CONFIRMED, UNSUPPORTED, BLANK_MODULE, MODULE_DISABLED, MODULE_OFFLINE,
        MISMATCH_MEMORY, MISMATCH_PARAMETERS, MISMATCH_DRIVER_PARAMS, MISMATCH_DOWNLOAD_ONLY, MISMATCH_UPLOAD_ONLY,
        MISMATCH_MODULE_REPLACED, MISSING_SOURCE_FILES, NEEDS_DOWNLOAD_PARAMS, NEEDS_DOWNLOAD_SCHEDS, ROUTER_CONFLICT,
        QUEUED, BUSY, UPLOADING, DOWNLOADING, PROCESSING_CLIPPING, DOWNLOAD_FAILED, CANCELLED, ERROR, FAILED_CONNECTION,
        NO_COMM, NO_CONNECTION, NO_DOWNLOAD_PERMISSION, NO_UPLOAD_PERMISSION;

        /** Whether the device differs from the database (one of the MISMATCH_ states). */
        public boolean isMismatch() {
            return name().startsWith("MISMATCH_");
        }
    }

    private Long dbid;
    private int net;
    private int devInstance;
    private boolean router;
    private byte[] macAddress;
    private MediaType mediaType;
    private String deviceName;
    private CoreState coreState = CoreState.NEW;
    private int rotaryAddress = -1;
    private int percent;
    private String errorType;
    private String errorDetail;
    private TaskSet downloadTaskSet = TaskSet.NONE;
    private boolean scheduleDownloadNeeded;
    private final List<Long> mismatchedEquipments = new ArrayList<Long>();
    private final List<NetworkConflictInfo> networkConflicts = new ArrayList<NetworkConflictInfo>();
    private final List mismatchInfo = new ArrayList();

    /** The dbid of the device's node; null for a device not in the database. */
    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public int getDevInstance() {
        return devInstance;
    }

    public void setDevInstance(int devInstance) {
        this.devInstance = devInstance;
    }

    public boolean isRouter() {
        return router;
    }

    public void setRouter(boolean router) {
        this.router = router;
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public CoreState getCoreState() {
        return coreState;
    }

    public void setCoreState(CoreState coreState) {
        this.coreState = coreState;
    }

    /** @throws com.callazo.green.common.CJException when the device's rotary address is not known */
    public int getRotaryAddress() throws com.callazo.green.common.CJException {
        if (rotaryAddress < 0)
            throw new com.callazo.green.common.CJException("The rotary address of the device is not known");
        return rotaryAddress;
    }

    /** How far the work on the device is, 0 to 100. */
    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** The key of the error's text (network-messages bundle); null when there is none. */
    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public TaskSet getDownloadTaskSet() {
        return downloadTaskSet;
    }

    public boolean isScheduleDownloadNeeded() {
        return scheduleDownloadNeeded;
    }

    /** The dbids of the equipment (and drivers) whose programs differ from the device's. */
    public List<Long> getMismatchedEquipments() {
        return mismatchedEquipments;
    }

    public List<NetworkConflictInfo> getNetworkConflicts() {
        return networkConflicts;
    }

    /** The details of the differences between the device and the database (MismatchDetails). */
    public List getMismatchInfo() {
        return mismatchInfo;
    }

    /** A copy of this data, its lists copied too. */
    public UIDeviceData copy() {
        UIDeviceData copy = new UIDeviceData();
        copy.dbid = dbid;
        copy.net = net;
        copy.devInstance = devInstance;
        copy.router = router;
        copy.macAddress = macAddress;
        copy.mediaType = mediaType;
        copy.deviceName = deviceName;
        copy.coreState = coreState;
        copy.rotaryAddress = rotaryAddress;
        copy.percent = percent;
        copy.errorType = errorType;
        copy.errorDetail = errorDetail;
        copy.downloadTaskSet = downloadTaskSet;
        copy.scheduleDownloadNeeded = scheduleDownloadNeeded;
        copy.mismatchedEquipments.addAll(mismatchedEquipments);
        copy.networkConflicts.addAll(networkConflicts);
        copy.mismatchInfo.addAll(mismatchInfo);
        return copy;
    }

    /** Equal data: the same device, state, errors and needs, whatever the progress (percent). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UIDeviceData)) return false;
        UIDeviceData d = (UIDeviceData) o;
        return Objects.equals(dbid, d.dbid) && net == d.net && devInstance == d.devInstance && router == d.router
                && Arrays.equals(macAddress, d.macAddress) && mediaType == d.mediaType
                && Objects.equals(deviceName, d.deviceName) && coreState == d.coreState && rotaryAddress == d.rotaryAddress
                && Objects.equals(errorType, d.errorType) && Objects.equals(errorDetail, d.errorDetail)
                && downloadTaskSet == d.downloadTaskSet && scheduleDownloadNeeded == d.scheduleDownloadNeeded
                && mismatchedEquipments.equals(d.mismatchedEquipments) && networkConflicts.equals(d.networkConflicts)
                && mismatchInfo.equals(d.mismatchInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbid, net, devInstance, coreState);
    }
}
