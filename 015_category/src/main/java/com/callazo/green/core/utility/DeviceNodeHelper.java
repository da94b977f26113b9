package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A device's driver, the equipment it runs and its touch screen file: finding the devices that
 * share them, and changing them. A device says which driver files fit it by the pattern (a regular
 * expression of file names) in its attribute "driverpattern"; without one every driver fits.
 * Changes are written to the audit log as the operator set with setAuditlogInfo (unless auditing
 * is switched off) and mark the devices for download.
 */
public class DeviceNodeHelper {
    static final NodeAttribute DRIVER_PATTERN = NodeAttribute.lookup("driverpattern");
    static final String EQUIPMENT_CHILD = "~equipment";

    private final CoreHWDevice device;
    private Operator auditOperator;
    private String auditAction;
    private String auditReason;
    private boolean audit = true;

    public DeviceNodeHelper(CoreHWDevice device) {
        this.device = device;
    }

    public void setAuditlogInfo(Operator operator, String action, String reason) {
        auditOperator = operator;
        auditAction = action;
        auditReason = reason;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    private void audit(List<String> details) {
        if (audit && auditOperator != null)
            AuditLog.logCommentWithDetails(auditOperator, device, auditAction, details, auditReason);
    }

    /** Whether the device's programs can be changed: it takes downloads. */
    public boolean canChangeControlProgram() {
        return device.supportsDownloads();
    }

    public boolean isNotUploaded() {
        return device.isNotUploaded();
    }

    public CoreEquipmentNode getDriverNode() {
        return device.getDriver();
    }

    public String getDriverPattern() {
        String pattern = device.getAttribute(DRIVER_PATTERN, "").trim();
        return pattern.isEmpty() ? ".*" : pattern;
    }

    /** Whether the file is a driver that fits the device. */
    public boolean isDriverValid(File driverFile) {
        return CJFileType.driver.getHelper().accept(driverFile)
                && Pattern.matches(getDriverPattern(), driverFile.getName());
    }

    /** The names of the driver files that fit the device. */
    public List<String> getAvailableDrivers() {
        List<String> names = new ArrayList<String>();
        for (File file : CJFileType.driver.getHelper().findAvailable()) {
            if (isDriverValid(file))
                names.add(file.getName().substring(0, file.getName().lastIndexOf('.')));
        }
        return names;
    }

    /** The devices whose driver is the definition of the name. */
    public List<CoreHWDevice> findDevicesWithDriver(String driverName) {
        List<CoreHWDevice> result = new ArrayList<CoreHWDevice>();
        for (CoreNode node : CoreHWDevice.getAllDevices(device.getSession())) {
            if (!(node instanceof CoreHWDevice))
                continue;
            try {
                if (((CoreHWDevice) node).getDriver().getDefinitionName().equals(driverName))
                    result.add((CoreHWDevice) node);
            } catch (com.callazo.green.core.data.CoreIntegrityException e) {
                // a device without a driver shares none
            }
        }
        return result;
    }

    public List<CoreHWDevice> findDevicesWithMyDriver() {
        return findDevicesWithDriver(device.getDriver().getDefinitionName());
    }

    /** The devices with my driver on my network; only this device when it is on none. */
    public List<CoreHWDevice> findDevicesWithMyDriverInNetwork() {
        return inMyNetwork(findDevicesWithMyDriver());
    }

    private List<CoreHWDevice> inMyNetwork(List<CoreHWDevice> devices) {
        try {
            return filterForNetwork(devices, device.findMyNetwork());
        } catch (CoreNotFoundException e) {
            return new ArrayList<CoreHWDevice>(Collections.singletonList(device));
        }
    }

    /** The devices of my type (node type and model name). */
    public List<CoreHWDevice> findDevicesWithMyType() {
        List<CoreHWDevice> result = new ArrayList<CoreHWDevice>();
        String model = device.getAttribute(CoreNodeConstants.MODEL_NAME, "");
        for (CoreNode node : CoreHWDevice.getAllDevices(device.getSession())) {
            if (node instanceof CoreHWDevice && node.getNodeType() == device.getNodeType()
                    && node.getAttribute(CoreNodeConstants.MODEL_NAME, "").equals(model))
                result.add((CoreHWDevice) node);
        }
        return result;
    }

    /** The devices of my type on my network; only this device when it is on none. */
    public List<CoreHWDevice> findDevicesWithMyTypeInNetwork() {
        return inMyNetwork(findDevicesWithMyType());
    }

    /** The devices of the list that are on the network. */
    public static List<CoreHWDevice> filterForNetwork(List<CoreHWDevice> devices, CoreNetwork network) {
        List<CoreHWDevice> result = new ArrayList<CoreHWDevice>();
        for (CoreHWDevice d : devices) {
            try {
                if (d.findMyNetwork().getPath().equals(network.getPath()))
                    result.add(d);
            } catch (CoreNotFoundException e) {
                // a device on no network is on none of them
            }
        }
        return result;
    }

    /** Makes the devices' drivers the definition of the name; they are marked for a memory download. */
    public void replaceDrivers(List<CoreHWDevice> devices, String driverName) throws CJException {
        List<String> details = new ArrayList<String>();
        for (CoreHWDevice d : devices) {
            d.getDriver().setDefinition(driverName);
            d.markForDownload(TaskSet.MEMORY);
            details.add(d.getDisplayPath() + " now has driver " + driverName);
        }
        audit(details);
    }

    /** Makes my device's driver the definition of the name (see replaceDrivers). */
    public void replaceDriver(String driverName) throws CJException {
        replaceDrivers(Collections.singletonList(device), driverName);
    }

    /** Reads the device's driver file into its driver definition again. */
    public void reloadDriver() throws CJException {
        CoreEquipmentNode driver = device.getDriver();
        String name = driver.getDefinitionName();
        File file = CJFileType.driver.getHelper().createFileFromString(name + ".driver");
        driver.reloadDefinition(file);
    }

    public boolean isAttachedToMe(CoreEquipmentNode equipment) {
        return device.getEquipment().contains(equipment);
    }

    /**
     * Checks that the equipment can run on the device: its program fits the device's driver.
     * @throws CJException naming why not
     */
    public void validateAttach(CoreEquipmentNode equipment, int count) throws CJException {
        equipment.canAttachToDriver(device.getDriver(), count);
    }

    /** Makes the device run the equipment (no other device runs it then); the device is marked for download. */
    public void attachEquipment(CoreEquipmentNode equipment) {
        device.attachEquipment(Collections.singletonList(equipment), true, true);
        audit(Collections.singletonList(equipment.getDisplayPath() + " attached to " + device.getDisplayPath()));
    }

    /** Makes no device run the equipment any longer. */
    public void detachEquipment(CoreEquipmentNode equipment) {
        for (CoreNode node : CoreHWDevice.getAllDevices(device.getSession())) {
            String listPath = node.getPath() + "/" + EQUIPMENT_CHILD;
            String list = CoreDatabaseServer.getNodeValue(listPath);
            if (list == null)
                continue;
            StringBuilder kept = new StringBuilder();
            boolean removed = false;
            for (String item : list.split(",")) {
                if (item.trim().equals(equipment.getPath())) {
                    removed = true;
                } else if (!item.trim().isEmpty()) {
                    kept.append(kept.length() == 0 ? "" : ",").append(item.trim());
                }
            }
            if (removed) {
                CoreDatabaseServer.putNode(listPath, kept.toString());
                CoreDatabaseServer.putNode(node.getPath() + "/~downloadneeded", "true");
            }
        }
        audit(Collections.singletonList(equipment.getDisplayPath() + " detached"));
    }

    /** The name of the device's driver (the definition of its driver node). */
    public String getDriverDefinition() {
        return device.getDriver().getDefinitionName();
    }

    /** The device's driver file. */
    public File getDriverFile() {
        return CJFileType.driver.getHelper().createFileFromString(getDriverDefinition() + ".driver");
    }

    /** The file in the directory of its type: the file itself, else a copy made there. */
    static File intoDirectory(File file, CJFileType type) throws CJException {
        File target = type.getHelper().createFileFromString(file.getName());
        if (target.getAbsoluteFile().equals(file.getAbsoluteFile()))
            return target;
        try {
            java.nio.file.Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            java.nio.file.Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new CJException("Cannot copy " + file + " into the " + type + " files: " + e.getMessage(), e);
        }
        return target;
    }

    /**
     * Gives the devices the driver and touch screen file of the set (copied into their
     * directories when they are elsewhere).
     * @param markForDownload whether the devices are marked to get them at their next download
     * @return the files given
     */
    public static EquipmentFileSet updateFilesFor(List<CoreHWDevice> devices, EquipmentFileSet files, CoreDataSession session,
                                                  boolean markForDownload) throws CJException {
        EquipmentFileSet updated = new EquipmentFileSet();
        File driver = files.getDriver() == null ? null : intoDirectory(files.getDriver(), CJFileType.driver);
        File bacview = files.getBacview() == null ? null : intoDirectory(files.getBacview(), CJFileType.screenfile);
        for (CoreHWDevice d : devices) {
            if (driver != null && !driver.getName().equals(d.getDriver().getDefinitionName() + ".driver")) {
                String name = driver.getName();
                d.getDriver().setDefinition(name.substring(0, name.lastIndexOf('.')));
                if (markForDownload)
                    d.markForDownload(TaskSet.MEMORY);
                updated.setDriver(driver);
            }
            if (bacview != null) {
                new DeviceNodeHelper(d).setBacview(bacview, markForDownload);
                updated.setBacview(bacview);
            }
        }
        return updated;
    }

    /** The device's touch screen file; null when it has none. */
    public File getBacviewFile() {
        return ScreenFileHelper.getScreenFile(device);
    }

    /**
     * Gives the device the touch screen file (null for none).
     * @param markForDownload whether the device is marked to get the file at its next download
     */
    public void setBacview(File screenFile, boolean markForDownload) throws CJException {
        device.setAttribute(ScreenFileHelper.SCREEN_FILE, screenFile == null ? "" : ScreenFileHelper.createRelativePath(screenFile));
        if (markForDownload)
            device.setBooleanAttribute(ScreenFileHelper.SCREEN_FILE_CHANGED, true);
        audit(Collections.singletonList(device.getDisplayPath() + " screen file " + (screenFile == null ? "removed" : screenFile.getName())));
    }
}
