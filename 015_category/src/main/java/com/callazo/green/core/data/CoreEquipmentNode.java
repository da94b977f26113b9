package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node whose type is in an equipment category (see CoreNode.EQUIPMENT_CATEGORIES), or an
 * equipment definition (DEFINITION_CATEGORY).
 * <p>
 * A definition's nodes below it (but its own hidden children) are the template of its equipment:
 * each equipment names its definition by path in its DEFINITION attribute and has the template's
 * nodes below it. A definition's value sets are the children of its hidden child "~valuesets":
 * each holds its display name, and below it the values it gives, at the template paths.
 */
public class CoreEquipmentNode extends CoreNode {
    /** The node category of equipment definitions. */
    static final int DEFINITION_CATEGORY = 4194304;
    static final String VALUE_SETS_CHILD = "~valuesets";
    /** The hidden child naming the value set an equipment has taken. */
    static final String VALUE_SET_CHILD = "~valueset";

    CoreEquipmentNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** The equipment and driver definitions of the whole tree, in path order. */
    public static List<CoreEquipmentNode> getAllEquipmentAndDeviceDefinitions(CoreDataSession session) {
        return findTyped(session, true);
    }

    /** The equipment and drivers of the whole tree (not their definitions), in path order. */
    public static List<CoreEquipmentNode> getAllEquipmentAndDeviceInstances(CoreDataSession session) {
        return findTyped(session, false);
    }

    private static List<CoreEquipmentNode> findTyped(CoreDataSession session, boolean definitions) {
        CoreNode root = session.getRoot();
        List<CoreEquipmentNode> found = new ArrayList<CoreEquipmentNode>();
        for (String nodePath : CoreDatabaseServer.getNodesWithChild(NODE_TYPE_CHILD).keySet()) {
            CoreNode node = root.nodeAt(nodePath);
            if (node instanceof CoreEquipmentNode && node.isInCategory(DEFINITION_CATEGORY) == definitions)
                found.add((CoreEquipmentNode) node);
        }
        return found;
    }

    /** The equipment whose DEFINITION names the definition, in path order. */
    public static List<CoreEquipmentNode> getEquipmentInstances(CoreNode definition) {
        String definitionChild = "~definition";
        List<CoreEquipmentNode> instances = new ArrayList<CoreEquipmentNode>();
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(definitionChild).entrySet()) {
            if (!entry.getValue().trim().equals(definition.getPath()))
                continue;
            CoreNode node = definition.nodeAt(entry.getKey());
            if (node instanceof CoreEquipmentNode)
                instances.add((CoreEquipmentNode) node);
        }
        return instances;
    }

    /**
     * Brings every equipment of this definition in line with its template: template nodes the
     * equipment lacks are added with the template's values, nodes the template no longer has are
     * removed; the equipment keeps the values it has.
     */
    public void rebuildDefinitionForUpgrade() throws CoreDatabaseException {
        updateInstances(false);
    }

    /**
     * Makes the equipment's pages (those of its action set, from their files) again, as after a
     * change of its graphics (see ActionSetFileManager.refreshDisplaysForNode).
     * @throws CJException when a page file is gone or its page cannot be made
     */
    public void rebuildJspFromXml() throws CJException {
        com.callazo.green.core.pagebuilders.ActionSetFileManager.refreshDisplaysForNode(this);
    }

    /**
     * Loads the definition again and brings its equipment in line with it, their values set back to
     * the template's (and to those of the value set an equipment has taken).
     * @param source a file of the node store's format holding the definition's new template; null
     *               to keep the template there is
     * @throws CoreDatabaseException when the file cannot be read
     * @throws EquipmentValidationException when the template is empty (the equipment would lose all its nodes)
     */
    public void reloadDefinition(File source) throws CoreDatabaseException, EquipmentValidationException {
        if (source != null) {
            try {
                CoreDatabaseServer.reload(getPath(), source);
            } catch (IOException e) {
                throw new CoreDatabaseException("Cannot read definition " + source + ": " + e.getMessage());
            }
        }
        if (getTemplate().isEmpty() && !getEquipmentInstances(this).isEmpty())
            throw new EquipmentValidationException("The definition " + getReferenceName() + " has no template: its equipment would lose all its values");
        updateInstances(true);
    }

    /** The template: the definition's nodes below it but its own hidden children, by path relative to it. */
    private Map<String, String> getTemplate() {
        Map<String, String> template = new java.util.TreeMap<String, String>();
        int start = getPath().length() + 1;
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesBelow(getPath()).entrySet()) {
            String relative = entry.getKey().substring(start);
            if (!relative.startsWith("~") && !relative.endsWith("/~dbid"))
                template.put(relative, entry.getValue());
        }
        return template;
    }

    private void updateInstances(boolean resetValues) throws CoreDatabaseException {
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CoreDatabaseException("The core database is not available");
        Map<String, String> template = getTemplate();
        for (CoreEquipmentNode instance : getEquipmentInstances(this)) {
            String prefix = instance.getPath() + "/";
            for (Map.Entry<String, String> entry : template.entrySet()) {
                String value = CoreDatabaseServer.getNodeValue(prefix + entry.getKey());
                if (value == null || (resetValues && !value.equals(entry.getValue())))
                    CoreDatabaseServer.putNode(prefix + entry.getKey(), entry.getValue());
            }
            for (String nodePath : CoreDatabaseServer.getNodesBelow(instance.getPath()).keySet()) {
                String relative = nodePath.substring(prefix.length());
                if (!relative.contains("~") && !template.containsKey(relative))
                    CoreDatabaseServer.removeNode(nodePath);
            }
            String valueSet = CoreDatabaseServer.getNodeValue(prefix + VALUE_SET_CHILD);
            if (resetValues && valueSet != null && !valueSet.isEmpty()) {
                try {
                    instance.setValueSet(valueSet);
                } catch (CoreNotFoundException e) {
                    CoreDatabaseServer.putNode(prefix + VALUE_SET_CHILD, "");
                }
            }
        }
    }

    /**
     * The value sets of this definition, or of the definition of this equipment, in the order of
     * their reference names; none when the equipment has no definition.
     */
    public List<ValueSetMap> getValueSets() {
        List<ValueSetMap> valueSets = new ArrayList<ValueSetMap>();
        String definition = isInCategory(DEFINITION_CATEGORY) ? getPath() : getAttribute(DEFINITION, "").trim();
        for (String setPath : CoreDatabaseServer.getChildPaths(definition + "/" + VALUE_SETS_CHILD)) {
            String refName = setPath.substring(setPath.lastIndexOf('/') + 1);
            valueSets.add(new ValueSetMap(refName, CoreDatabaseServer.getNodeValue(setPath)));
        }
        return valueSets;
    }

    /** The value set this equipment has taken from its definition; null when it has the definition's own values. */
    public ValueSetMap getValueSet() throws CoreNotFoundException {
        String refName = CoreDatabaseServer.getNodeValue(getPath() + "/" + VALUE_SET_CHILD);
        if (refName == null || refName.isEmpty())
            return null;
        CoreEquipmentNode definition = (CoreEquipmentNode) getCoreNodeAttribute(DEFINITION);
        for (ValueSetMap valueSet : definition.getValueSets()) {
            if (valueSet.getVsRefName().equals(refName))
                return valueSet;
        }
        return null;
    }

    /**
     * Gives this equipment the values of one of its definition's value sets, or with null the
     * definition's own values.
     * @throws CoreNotFoundException when the equipment has no definition or it no such value set
     */
    public void setValueSet(String vsRefName) throws CoreNotFoundException {
        CoreEquipmentNode definition = (CoreEquipmentNode) getCoreNodeAttribute(DEFINITION);
        String prefix = getPath() + "/";
        if (vsRefName == null) {
            for (Map.Entry<String, String> entry : definition.getTemplate().entrySet()) {
                if (CoreDatabaseServer.getNodeValue(prefix + entry.getKey()) != null)
                    CoreDatabaseServer.putNode(prefix + entry.getKey(), entry.getValue());
            }
            CoreDatabaseServer.putNode(prefix + VALUE_SET_CHILD, "");
            return;
        }
        String setPath = definition.getPath() + "/" + VALUE_SETS_CHILD + "/" + vsRefName;
        if (vsRefName.isEmpty() || vsRefName.contains("/") || CoreDatabaseServer.getNodeValue(setPath) == null)
            throw new CoreNotFoundException("Definition " + definition + " has no value set \"" + vsRefName + "\"");
        for (Map.Entry<String, String> entry : definition.getTemplate().entrySet()) {
            if (CoreDatabaseServer.getNodeValue(prefix + entry.getKey()) != null)
                CoreDatabaseServer.putNode(prefix + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesBelow(setPath).entrySet()) {
            String target = prefix + entry.getKey().substring(setPath.length() + 1);
            if (CoreDatabaseServer.getNodeValue(target) != null)
                CoreDatabaseServer.putNode(target, entry.getValue());
        }
        CoreDatabaseServer.putNode(prefix + VALUE_SET_CHILD, vsRefName);
    }

    /** The number of the program object that runs this equipment in its device (INSTANCE_NUMBER); 0 when unset. */
    public int getProgramNumber() {
        return getIntAttribute(INSTANCE_NUMBER, 0);
    }

    /** The name of the program object that runs this equipment (its hidden child "~objectname"); its reference name when unset. */
    public String getObjectName() {
        String name = CoreDatabaseServer.getNodeValue(getPath() + "/~objectname");
        return name == null || name.isEmpty() ? getReferenceName() : name;
    }

    /** The equipment's status (see DeviceEquipmentStatusList); null when it has none. */
    DeviceEquipmentStatus getStatus() {
        return DeviceEquipmentStatus.forLetter(CoreDatabaseServer.getNodeValue(getPath() + "/" + DeviceEquipmentStatusList.STATUS_CHILD));
    }

    /** Whether a device runs this equipment (lists it, see CoreHWDevice) or controls it (CONTROL_DEVICE). */
    public boolean isAttachedToDevice() {
        if (!getAttribute(CONTROL_DEVICE, "").trim().isEmpty())
            return true;
        return !CoreHWDevice.findDevicesRunning(getPath()).isEmpty();
    }

    /**
     * Checks that this equipment may be attached to a device with that driver.
     * @param count how many equipment are attached at once
     * @throws CJException when this is a definition, not equipment, or there is no driver
     */
    public void canAttachToDriver(CoreEquipmentNode driver, int count) throws CJException {
        if (driver == null)
            throw new CJException("No driver to attach " + this + " to");
        if (isInCategory(DEFINITION_CATEGORY))
            throw new CJException(this + " is a definition, not equipment");
    }

    /**
     * Checks that this equipment may be attached to the device with that driver as the device
     * that controls it: as for canAttachToDriver, and it has no controlling device yet.
     * @throws CJException when it may not
     */
    public void canAttachToControlDriver(CoreEquipmentNode driver, int count) throws CJException {
        canAttachToDriver(driver, count);
        String current = getAttribute(CONTROL_DEVICE, "").trim();
        if (!current.isEmpty())
            throw new CJException(this + " is already controlled by " + current);
    }

    /** The reference name of the equipment's definition (the last element of its DEFINITION path); "" when it has none. */
    /**
     * The file of the equipment's control program (in the programs folder).
     * @throws CoreNotFoundException when the equipment runs no program
     */
    public File getGCPDefinition() throws CoreNotFoundException {
        String name = getDefinitionName();
        if (name.isEmpty())
            throw new CoreNotFoundException(getPath() + " runs no control program");
        return GcpFile.programFile(name);
    }

    public String getDefinitionName() {
        String definition = getAttribute(DEFINITION, "").trim();
        return definition.substring(definition.lastIndexOf('/') + 1);
    }

    /**
     * Makes the definition of that reference name (or absolute path) this equipment's DEFINITION.
     * A driver whose definition is not in the store yet is read in from its file in the drivers
     * folder ("&lt;name&gt;.driver", the store's own format: the definition's nodes by absolute path).
     * @throws CoreNotFoundException when there is no such definition
     */
    public void setDefinition(String definition) throws CoreNotFoundException {
        for (int pass = 0; pass < 2; pass++) {
            for (CoreEquipmentNode candidate : getAllEquipmentAndDeviceDefinitions(getSession())) {
                if (candidate.getPath().equals(definition) || candidate.getReferenceName().equals(definition)) {
                    setCoreNodeAttribute(DEFINITION, candidate);
                    return;
                }
            }
            File driverFile = com.callazo.green.core.ui.CJFileType.driver.getHelper().createFileFromString(definition + ".driver");
            if (pass > 0 || definition.indexOf('/') >= 0 || !driverFile.isFile())
                break;
            java.util.Properties nodes = new java.util.Properties();
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(driverFile.toPath())) {
                nodes.load(in);
            } catch (IOException e) {
                throw new CoreNotFoundException("Cannot read the driver " + driverFile + ": " + e.getMessage());
            }
            Map<String, String> read = new java.util.TreeMap<String, String>();
            for (String nodePath : nodes.stringPropertyNames())
                read.put(nodePath, nodes.getProperty(nodePath));
            CoreDatabaseServer.putNodes(read);
        }
        throw new CoreNotFoundException("No equipment definition \"" + definition + "\"");
    }

    /** Whether the equipment's DEFINITION names no definition node: it stands in for one that is missing. */
    public boolean isPhantom() {
        try {
            getCoreNodeAttribute(DEFINITION);
            return false;
        } catch (CoreNotFoundException e) {
            return true;
        }
    }

    /** Whether a device runs or controls the equipment. */
    public boolean isAttached() {
        return isAttachedToDevice();
    }

    /** Whether the equipment is controlled by a CCN device (its CONTROL_DEVICE is one). */
    public boolean isCREquipment() {
        try {
            return !getAttribute(CONTROL_DEVICE, "").trim().isEmpty() && getCoreNodeAttribute(CONTROL_DEVICE) instanceof CoreCcnHWDevice;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /** Whether the node is this equipment's parameter stamp ("program/par_stamp" below it). */
    public boolean isMyParStamp(CoreNode node) {
        return node.getPath().equals(getPath() + "/program/par_stamp");
    }

    /** The value of the equipment's parameter stamp ("program/par_stamp"); "" when it has none. */
    public String getParStampValue() {
        String value = CoreDatabaseServer.getNodeValue(getPath() + "/program/par_stamp");
        return value == null ? "" : value.trim();
    }

    /** The nodes of the device objects below the equipment (see CoreObjectNode). */
    public List<CoreNode> getAllObjectNodes() {
        return findDescendantsOfCategory(this, CoreObjectNode.OBJECT_CATEGORY, true);
    }

    /**
     * The equipment's graphic control program: its child "gcp".
     * @throws CoreNotFoundException when it has none
     */
    public CoreNode findMyGcp() throws CoreNotFoundException {
        return getChild("gcp");
    }

    /**
     * Moves the equipment below another node, keeping its name and database ids.
     * @throws CoreNotFoundException when the parent has a child of that name already
     */
    public void setParent(CoreNode parent) throws CoreNotFoundException {
        moveTo(parent.getPath(), getReferenceName());
    }

    /** Whether the device can run more equipment: it is a device with a driver. */
    public static boolean canAddNewEquipmentToDevice(CoreHWDevice device) {
        if (device == null)
            return false;
        try {
            device.getDriver();
            return true;
        } catch (CoreIntegrityException e) {
            return false;
        }
    }

    private static final NodeAttribute MAX_CPS = NodeAttribute.lookup("maxcps");
    private static final NodeAttribute SOURCE_FILE_DOWNLOAD = NodeAttribute.lookup("sourcefiledownload");

    /**
     * How many control programs a driver can run ("~maxcps"); 1 when unset.
     * @throws CJException when it is no number
     */
    public int getDriverMaxCps() throws CJException {
        String value = getAttribute(MAX_CPS, "").trim();
        if (value.isEmpty())
            return 1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new CJException("The driver " + getPath() + " has no number of control programs: " + value);
        }
    }

    /** Whether a driver can take source files with its download ("~sourcefiledownload" is true). */
    public boolean supportsSourceFileDownload() {
        return getBooleanAttribute(SOURCE_FILE_DOWNLOAD);
    }

    /** Sets whether changes of the equipment need a reason for the audit log (see getRequiresChangeReason). */
    public void setRequiresChangeReason(boolean required) {
        setBooleanAttribute(NodeAttribute.lookup("requireschangereason"), required);
    }

    /** The equipment and drivers of the whole tree (not their definitions), in path order. */
    public static List<CoreEquipmentNode> getAllEquipmentInstances(CoreDataSession session) {
        return getAllEquipmentAndDeviceInstances(session);
    }

    /**
     * Sets the equipment's values back to its definition's (see setValueSet with null).
     * @throws CoreNotFoundException when it has no definition
     */
    public void revertToDefinition() throws CoreNotFoundException {
        setValueSet(null);
    }

    /**
     * How the parameters of the equipment compare with those in its controlling device: 0 alike,
     * 1 some differ, 2 the device lacks an object a parameter names (it runs another version of
     * the program); see ParameterUpload.
     * @throws CJException when the device can't be reached
     */
    public int areParametersInSync(CoreEquipmentNode equipment) throws CJException {
        return com.callazo.green.core.field.ParameterUpload.compare(equipment);
    }
}
