package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.web.discovery.bacnet.BacnetDeviceDataEntry;

public enum UICcnDiscoveryState {
    NEW,                    // new device found by discovery with no equipment node
    EXISTING,               // existing device found by discovery with existing equipment node
    DOWNLOADING,            // device is being downloaded
    DOWNLOAD_FAILED,        // download of the device failed
    DOWNLOAD_REQUIRED,      // device needs a download
    UNPLUGGED,              // communication to device timed out and Embedded COMM is not enabled
    NO_COMM,                // communication to device timed out and Embedded COMM is enabled
    MISMATCH,               // discovered device different than equipment
    EQ_DEF_MISMATCH,        // equipment definition does not match device
    UNKNOWN,                // unspecified
    TYPE_MISMATCH,          // device type mismatch
    RESCAN_REQUIRED;        // device rescan required

    /**
     * UNKNOWN counts as ok, so any core state code not listed below is treated as ok.
     */
    public boolean isOk() {
        return this == NEW || this == EXISTING || this == UNKNOWN;
    }

    /**
     * DOWNLOADING and DOWNLOAD_FAILED fall in none of the three groups.
     */
    public boolean isError() { return this == NO_COMM || this == UNPLUGGED; }
    public boolean isResolvable() { return this == MISMATCH || this == EQ_DEF_MISMATCH ||
                                           this == TYPE_MISMATCH || this == DOWNLOAD_REQUIRED || this == RESCAN_REQUIRED; }


    /**
     * Download state wins over the core state code. A device that is downloading reports
     * DOWNLOADING whatever its code.
     */
    public static UICcnDiscoveryState mapUIState(DiscoveredDevice dev, CoreBACnetEquipmentNode equipmentNode) {
        if (dev.getDownloadState() == DiscoveredDevice.DownloadState.DOWNLOADING) {
            return DOWNLOADING;
        }

        if (dev.getDownloadState() == DiscoveredDevice.DownloadState.DOWNLOAD_FAILED) {
            return DOWNLOAD_FAILED;
        }

        if (dev.getDownloadState() == DiscoveredDevice.DownloadState.DOWNLOAD_REQUIRED) {
            return DOWNLOAD_REQUIRED;
        }

        short coreState = dev.getState();

        // Code 0x0005 has no case and maps to UNKNOWN.
        switch (coreState) {
            case 0x0000:
                return NEW;
            case 0x0001:
                return EXISTING;
            case 0x0002:
                // The equipment node is read only for code 0x0002, which picks NO_COMM or
                // UNPLUGGED by the embedded COMM setting.
                BacnetDeviceDataEntry dataEntry = new BacnetDeviceDataEntry(equipmentNode, null);

                if (dataEntry.isEmbeddedCommEnabled()) {
                    return NO_COMM;
                }

                return UNPLUGGED;
            case 0x0003:
                return MISMATCH;
            case 0x0004:
                return EQ_DEF_MISMATCH;
            case 0x0006:
                return TYPE_MISMATCH;
            case 0x0007:
                return RESCAN_REQUIRED;
            default:
                return UNKNOWN;
        }
    }
}
