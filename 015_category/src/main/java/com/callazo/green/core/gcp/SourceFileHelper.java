package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.main.CoreProduct;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.permissions.FromDeviceSummaryMarker;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.core.data.NodeAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Makes the files the server puts into a device from the database. The index file holds the
 * device's id, name and model name, the equipment it runs, when the index was made and the
 * permissions summary of the programs it runs (summary-marker); it is kept
 * in the system directory at devices/&lt;device instance&gt;/index.txt, from where a download puts it
 * into the device's file object 94.
 */
public class SourceFileHelper {
    private final CoreHWDevice device;

    public SourceFileHelper(CoreHWDevice device) {
        this.device = device;
    }

    /** The index file of the device in the system directory. */
    File getIndexFile() throws CJException {
        String id = device.getDeviceId();
        if (id.isEmpty())
            throw new CJException(device + " has no BACnet device id");
        return new File(CoreProduct.getSystemDir(), "devices/" + id.substring(id.indexOf(':') + 1).trim() + "/index.txt");
    }

    /** Hidden child of an equipment naming its signed program file, relative to the data directory. */
    private static final NodeAttribute PROGRAM_FILE = NodeAttribute.lookup("programfile");

    /**
     * The permissions summary of the programs the device runs (their markers, see
     * Manager.getEncryptedStringFromDeviceSummaryMarker); null when no equipment names a program.
     * @throws MpxException when a program's marker can't be read
     */
    private String summaryMarker() throws MpxException {
        List<Marker> markers = new ArrayList<Marker>();
        for (CoreEquipmentNode eq : device.getEquipment()) {
            String program = eq.getAttribute(PROGRAM_FILE, "").trim();
            if (program.isEmpty())
                continue;
            try {
                markers.add(Manager.getPermissionsMarkerFromFile(new File(CJProductDirectories.getDataDir(), program), ProcessIdentity.Equipment));
            } catch (PermissionsException e) {
                throw new MpxException("The permissions of " + eq + " can't be read: " + e.getMessage(), e);
            }
        }
        if (markers.isEmpty())
            return null;
        try {
            return Manager.getEncryptedStringFromDeviceSummaryMarker(new FromDeviceSummaryMarker(markers.get(0).getSupportedVendors(),
                    markers.toArray(new Marker[0])));
        } catch (PermissionsException e) {
            throw new MpxException("The permissions summary of " + device + " can't be made: " + e.getMessage(), e);
        }
    }

    /**
     * Makes the device's index from the database and writes it to its file.
     * @throws CJException   when the device has no device id
     * @throws MpxException  when the file can't be written
     */
    public void saveIndexFileToDisk() throws CJException, MpxException {
        Properties index = new Properties();
        index.setProperty("device-id", device.getDeviceId());
        index.setProperty("device-name", device.getDisplayName());
        index.setProperty("model-name", device.getAttribute(CoreNode.MODEL_NAME, ""));
        StringBuilder equipment = new StringBuilder();
        for (CoreEquipmentNode eq : device.getEquipment())
            equipment.append(equipment.length() == 0 ? "" : ",").append(eq.getPath());
        index.setProperty("equipment", equipment.toString());
        index.setProperty("index-date", new CJTimeStamp(new Date()).toString());
        String summary = summaryMarker();
        if (summary != null)
            index.setProperty(IndexSourceFile.SUMMARY_MARKER, summary);
        File file = getIndexFile();
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
            throw new MpxException("Cannot make the directory " + file.getParentFile());
        try (OutputStream out = new FileOutputStream(file)) {
            index.store(out, "index of " + device.getPath() + " (file object " + IndexSourceFile.FILE_INSTANCE + ")");
        } catch (IOException e) {
            throw new MpxException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }
}
