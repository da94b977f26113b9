package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The control program of an equipment: which program (definition) it runs, the other equipment
 * running the same one, and changing it. Changes are written to the audit log as the operator set
 * with setAuditlogInfo (unless auditing is switched off).
 */
public class EquipmentNodeHelper {
    /** Whether the equipment was made by a user (rather than by discovery or a library). */
    static final NodeAttribute USER_CREATED = NodeAttribute.lookup("usercreated");

    private final CoreEquipmentNode equipment;
    private Operator auditOperator;
    private String auditAction;
    private String auditReason;
    private boolean audit = true;

    public EquipmentNodeHelper(CoreEquipmentNode equipment) {
        this.equipment = equipment;
    }

    public void setAuditlogInfo(Operator operator, String action, String reason) {
        auditOperator = operator;
        auditAction = action;
        auditReason = reason;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    /** The name of the equipment's program; null when it has none. */
    public String getDefinition() {
        String name = equipment.getDefinitionName();
        return name.isEmpty() ? null : name;
    }

    public boolean isUserCreated() {
        return equipment.getBooleanAttribute(USER_CREATED);
    }

    /** Whether the equipment is generic: made for a device no program fits (its attribute "generic"). */
    static final NodeAttribute GENERIC = NodeAttribute.lookup("generic");
    /** The view the equipment shows first (its attribute "defaultview"). */
    static final NodeAttribute DEFAULT_VIEW = NodeAttribute.lookup("defaultview");

    /**
     * Whether users may assign graphics (views) to the equipment: it has no program of its own to
     * bring them (it is generic, user-made, or runs no program).
     * @throws CJException when the equipment can't be read
     */
    public boolean canUserAssignGraphics() throws CJException {
        return isGeneric() || isUserCreated() || getDefinition() == null;
    }

    public boolean isGeneric() {
        return equipment.getBooleanAttribute(GENERIC);
    }

    /** The name of the view the equipment shows first; "" when it names none. */
    public String getDefaultViewName() {
        return equipment.getAttribute(DEFAULT_VIEW, "").trim();
    }

    /** The equipment instances running the program of the name. */
    public static List<CoreEquipmentNode> findEquipmentLike(String definition, CoreDataSession session) {
        List<CoreEquipmentNode> result = new ArrayList<CoreEquipmentNode>();
        for (CoreEquipmentNode eq : CoreEquipmentNode.getAllEquipmentInstances(session)) {
            if (eq.getDefinitionName().equals(definition))
                result.add(eq);
        }
        return result;
    }

    public List<CoreEquipmentNode> findEquipmentLikeMe() {
        return findEquipmentLike(equipment.getDefinitionName(), equipment.getSession());
    }

    /** The equipment running my program on devices of my device's network. */
    public List<CoreEquipmentNode> findEquipmentLikeMeInNetwork() {
        List<CoreEquipmentNode> result = new ArrayList<CoreEquipmentNode>();
        String network = networkOf(equipment);
        for (CoreEquipmentNode eq : findEquipmentLikeMe()) {
            if (network != null && network.equals(networkOf(eq)))
                result.add(eq);
        }
        return result;
    }

    private static String networkOf(CoreEquipmentNode eq) {
        try {
            CoreNode device = eq.findMyDevice();
            return device instanceof CoreHWDevice ? ((CoreHWDevice) device).findMyNetwork().getPath() : null;
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    /**
     * Makes the equipment run the program of the name; their devices are marked for a memory
     * download.
     * @throws CJException when there is no such program
     */
    public void changePrograms(List<CoreEquipmentNode> instances, String definition) throws CJException {
        List<String> details = new ArrayList<String>();
        for (CoreEquipmentNode eq : instances) {
            eq.setDefinition(definition);
            details.add(eq.getDisplayPath() + " now runs " + definition);
            try {
                CoreNode device = eq.findMyDevice();
                if (device instanceof CoreHWDevice)
                    ((CoreHWDevice) device).markForDownload(TaskSet.MEMORY);
            } catch (CoreNotFoundException e) {
                // equipment on no device needs no download
            }
        }
        if (audit && auditOperator != null)
            AuditLog.logCommentWithDetails(auditOperator, equipment, auditAction, details, auditReason);
    }

    /** Reads the equipment's program file into its definition again. */
    public void reloadProgram() throws CJException {
        String definition = getDefinition();
        if (definition == null)
            throw new CJException(equipment.getPath() + " runs no program");
        equipment.reloadDefinition(programFile(definition));
    }

    private static File programFile(String definition) {
        for (String extension : new String[]{".equipment", ".logic"}) {
            File file = CJFileType.program.getHelper().createFileFromString(definition + extension);
            if (file.exists())
                return file;
        }
        return CJFileType.program.getHelper().createFileFromString(definition);
    }

    /** The attribute that makes changes of the equipment need a reason ("requireschangereason"). */
    static final NodeAttribute REQUIRES_CHANGE_REASON = NodeAttribute.lookup("requireschangereason");

    /** Whether changes of the equipment need a reason. */
    public boolean isChangeReasonRequired() {
        return equipment.getBooleanAttribute(REQUIRES_CHANGE_REASON);
    }

    /** Whether changes of any equipment running my program need a reason. */
    public boolean isChangeReasonRequiredForAnyInstance() {
        for (CoreEquipmentNode eq : findEquipmentLikeMe()) {
            if (eq.getBooleanAttribute(REQUIRES_CHANGE_REASON))
                return true;
        }
        return isChangeReasonRequired();
    }

    /** Whether users may give this equipment the program: it is assignable and fits the equipment's driver. */
    public boolean isUserAssignableHere(File programFile) {
        if (!isUserAssignable(programFile))
            return false;
        try {
            CoreNode device = equipment.findMyDevice();
            return !(device instanceof CoreHWDevice) || ((CoreHWDevice) device).supportsDownloads();
        } catch (CoreNotFoundException e) {
            return true;
        }
    }

    /** The version of the equipment's program: the modification time of its file ("" without a file). */
    public String getVersion() {
        String definition = getDefinition();
        File file = definition == null ? null : programFile(definition);
        return file == null || !file.exists() ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(file.lastModified()));
    }

    /** The programs users may give equipment: the readable program files there are, by name. */
    public List<String> getAvailableEquipmentForUser() {
        List<String> names = new ArrayList<String>();
        for (File file : CJFileType.program.getHelper().findAvailable()) {
            if (isUserAssignable(file)) {
                String name = file.getName();
                names.add(name.substring(0, name.lastIndexOf('.')));
            }
        }
        return names;
    }

    /** Whether users may give equipment the program: it is a program file with a valid marker. */
    public static boolean isUserAssignable(File programFile) {
        if (!CJFileType.program.getHelper().accept(programFile))
            return false;
        try {
            new EquipmentInfo(programFile);
            return true;
        } catch (EquipmentInfo.InvalidEquipmentException e) {
            return false;
        }
    }

    public static EquipmentInfo getEquipmentInfo(File programFile) throws EquipmentInfo.InvalidEquipmentException {
        return new EquipmentInfo(programFile);
    }

    /** The device the equipment runs on. @throws CoreNotFoundException when it runs on none */
    public CoreHWDevice getDevice() throws CoreNotFoundException {
        CoreNode device = equipment.findMyDevice();
        if (!(device instanceof CoreHWDevice))
            throw new CoreNotFoundException(equipment.getPath() + " runs on no device");
        return (CoreHWDevice) device;
    }

    /** The equipment's files: its program, the view it shows first, its device's driver and touch screen file. */
    public EquipmentFileSet getEquipmentFileSet() {
        EquipmentFileSet set = new EquipmentFileSet();
        String definition = getDefinition();
        if (definition != null && programFile(definition).exists())
            set.setEquipment(programFile(definition));
        String view = getDefaultViewName();
        if (view != null && !view.isEmpty())
            set.setDefaultView(CJFileType.view.getHelper().createFileFromString(view));
        try {
            DeviceNodeHelper device = new DeviceNodeHelper(getDevice());
            set.setDriver(device.getDriverFile());
            set.setBacview(device.getBacviewFile());
        } catch (CoreNotFoundException e) {
            // equipment on no device has no driver
        }
        return set;
    }

    /**
     * The version a program file's name carries: the 8 digits before its first '#' (after the
     * first character) or else before its extension; "" when there are none.
     */
    public static String getVersion(File programFile) {
        String name = programFile.getName();
        int end = name.indexOf('#') > 0 ? name.indexOf('#') : name.lastIndexOf('.');
        if (end < 8)
            return "";
        String version = name.substring(end - 8, end);
        return version.matches("[0-9]{8}") ? version : "";
    }

    /**
     * Gives the equipment the files of the set: its program (copied into the programs when it is
     * elsewhere) and view, and its device the driver and touch screen file (see
     * DeviceNodeHelper.updateFilesFor).
     * @param markForDownload whether the devices are marked to get them at their next download
     * @return the files given
     */
    public static EquipmentFileSet updateFilesFor(List<CoreEquipmentNode> equipment, EquipmentFileSet files, CoreDataSession session,
                                                  boolean markForDownload) throws CJException {
        EquipmentFileSet updated = new EquipmentFileSet();
        List<CoreHWDevice> devices = new ArrayList<CoreHWDevice>();
        // each file is copied once, for all the equipment
        File program = files.getEquipment() == null || equipment.isEmpty() ? null : DeviceNodeHelper.intoDirectory(files.getEquipment(), CJFileType.program);
        File view = files.getDefaultView() == null || equipment.isEmpty() ? null : DeviceNodeHelper.intoDirectory(files.getDefaultView(), CJFileType.view);
        for (CoreEquipmentNode eq : equipment) {
            if (program != null) {
                String name = program.getName();
                eq.setDefinition(name.substring(0, name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length()));
                updated.setEquipment(program);
            }
            if (view != null) {
                eq.setAttribute(DEFAULT_VIEW, view.getName());
                updated.setDefaultView(view);
            }
            try {
                CoreHWDevice device = new EquipmentNodeHelper(eq).getDevice();
                if (!devices.contains(device))
                    devices.add(device);
            } catch (CoreNotFoundException e) {
                // equipment on no device: no driver to give
            }
        }
        EquipmentFileSet deviceFiles = new EquipmentFileSet();
        deviceFiles.setDriver(files.getDriver());
        deviceFiles.setBacview(files.getBacview());
        EquipmentFileSet givenToDevices = DeviceNodeHelper.updateFilesFor(devices, deviceFiles, session, markForDownload);
        updated.setDriver(givenToDevices.getDriver());
        updated.setBacview(givenToDevices.getBacview());
        if (markForDownload && updated.getEquipment() != null) {
            for (CoreHWDevice device : devices)
                device.markForDownload(TaskSet.MEMORY);
        }
        return updated;
    }

    /** What the equipment's program file says about itself. */
    public EquipmentInfo getEquipmentInfo() throws EquipmentInfo.InvalidEquipmentException {
        String definition = getDefinition();
        return new EquipmentInfo(programFile(definition == null ? "" : definition));
    }
}
