package com.callazo.green.core.gcp;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.DownloadTaskException;

/**
 * Device operations on a device reached the Mpx way. Such a device restarts like any BACnet
 * device; resetting it down to its boot loader needs the device family's own download protocol,
 * which this server does not carry.
 */
public class MpxDeviceUtilities extends BACnetDeviceUtilities {
    public MpxDeviceUtilities(Connection connection) {
        super(connection);
    }

    /**
     * Resets the device down to its boot loader.
     * @throws DownloadTaskException always: the boot reset is not available on this connection
     */
    public void resetToBoot(CoreHWDevice device) throws DownloadTaskException {
        throw new DownloadTaskException("Reset to boot of " + device + " is not available over the connection " + connection.getName());
    }

    /**
     * Downloads the boot program (from the file, or the device's own when null) into the device.
     * @throws DownloadTaskException always: the boot download needs the device family's own protocol
     */
    public void downloadMpxBoot(CoreHWDevice device, String filename) throws DownloadTaskException {
        throw new DownloadTaskException("Boot download to " + device + " is not available over the connection " + connection.getName());
    }

    /**
     * Downloads the main firmware (from the file, or the device's own when null) into the device.
     * @throws DownloadTaskException always, as downloadMpxBoot
     */
    public void downloadMpxMain(CoreHWDevice device, String filename, boolean restart) throws DownloadTaskException {
        throw new DownloadTaskException("Main firmware download to " + device + " is not available over the connection " + connection.getName());
    }
}
