package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A node whose type is in the hardware device category (see CoreNode.DEVICE_CATEGORY). The
 * equipment a device runs is listed in its hidden child "~equipment" as comma-separated absolute
 * paths.
 */
public class CoreHWDevice extends CoreNode {
    static final String EQUIPMENT_CHILD = "~equipment";

    CoreHWDevice(CoreDataSession session, String path) {
        super(session, path);
    }

    /** The equipment the device runs; listed paths that name no equipment (any more) are left out. */
    public List<CoreEquipmentNode> getEquipment() {
        List<CoreEquipmentNode> equipment = new ArrayList<CoreEquipmentNode>();
        if (!hasChild(EQUIPMENT_CHILD))
            return equipment;
        String list;
        try {
            list = evalToNode(EQUIPMENT_CHILD).getValueString();
        } catch (CoreExpressionException e) {
            return equipment;
        }
        for (String item : list.split(",")) {
            String eqPath = item.trim();
            if (!eqPath.startsWith("/"))
                continue;
            CoreNode node = nodeAt(eqPath);
            if (node instanceof CoreEquipmentNode)
                equipment.add((CoreEquipmentNode) node);
        }
        return equipment;
    }

    /**
     * Whether the device can be a BBMD: it is a BACnet device whose MAC address is a BACnet/IP
     * address.
     */
    public boolean isCapableOfBBMD() {
        if (!(this instanceof CoreBACnetHWDevice))
            return false;
        try {
            com.callazo.green.comm.bacnet.protocol.BACnet.parseMacAddressString(getAttribute(MAC_ADDRESS), com.callazo.green.common.comm.MediaType.BACNET_IP);
            return true;
        } catch (com.callazo.green.common.CJException e) {
            return false;
        }
    }

    private static final NodeAttribute ACCESS_TYPE = NodeAttribute.lookup("accesstype");
    private static final NodeAttribute DOWNLOAD_TASKS = NodeAttribute.lookup("downloadtasks");
    private static final NodeAttribute CMNET_BUS = NodeAttribute.lookup("cmnetbus");
    private static final NodeAttribute CMNET_ELEMENT = NodeAttribute.lookup("cmnetelement");

    /** Whether the device is reached the Mpx way: its "~accesstype" is "mpx". */
    public boolean isAccessTypeMpx() {
        return "mpx".equalsIgnoreCase(getAttribute(ACCESS_TYPE, "").trim());
    }

    /** Whether the device takes downloads from the server: its DOWNLOADABLE attribute is "true". */
    public boolean supportsDownloads() {
        return getBooleanAttribute(DOWNLOADABLE);
    }

    /**
     * Marks the device as needing a download of the tasks ("~downloadneeded" true and the tasks in
     * "~downloadtasks", added to those already marked).
     * @throws com.callazo.green.common.CJDataValueException when the device's MEMORY_DOWNLOAD_TIMESTAMP is set but no number
     */
    public void markForDownload(com.callazo.green.core.download.api.TaskSet tasks) throws com.callazo.green.common.CJDataValueException {
        String stamp = getAttribute(MEMORY_DOWNLOAD_TIMESTAMP, "").trim();
        if (!stamp.isEmpty()) {
            try {
                Long.parseLong(stamp);
            } catch (NumberFormatException e) {
                throw new com.callazo.green.common.CJDataValueException("memory-download-timestamp is no number: " + stamp);
            }
        }
        String marked = getAttribute(DOWNLOAD_TASKS, "").trim();
        if (!(("," + marked + ",").contains("," + tasks.name() + ",")))
            marked = marked.isEmpty() ? tasks.name() : marked + "," + tasks.name();
        com.callazo.green.core.database.CoreDatabaseServer.putNode(getPath() + "/~" + DOWNLOAD_TASKS.getKey(), marked);
        com.callazo.green.core.database.CoreDatabaseServer.putNode(getPath() + "/~downloadneeded", "true");
    }

    /** Fills the CMnet address of the device ("~cmnetbus" and "~cmnetelement", 0 when unset) into info. */
    public void getSGMP(CmnetAddressInfo info) {
        info.bus = getIntAttribute(CMNET_BUS, 0);
        info.element = getIntAttribute(CMNET_ELEMENT, 0);
        info.gateway = info.bus;
        info.module = info.element;
    }

    /** The node category of drivers. */
    static final int DRIVER_CATEGORY = 1048576;

    /**
     * The device's driver: its first child in the driver category.
     * @throws CoreIntegrityException when it has none: every device is expected to have one
     */
    public CoreEquipmentNode getDriver() {
        for (CoreNode child : getChildrenByCategory(DRIVER_CATEGORY)) {
            if (child instanceof CoreEquipmentNode)
                return (CoreEquipmentNode) child;
        }
        throw new CoreIntegrityException("Device " + getPath() + " has no driver");
    }

    /**
     * Adds the equipment to those the device runs (its "~equipment" list).
     * @param detachFromOthers whether other devices that run the equipment stop running it
     * @param markForDownload  whether the device is marked as needing a download (its hidden child
     *                         "~downloadneeded")
     */
    public void attachEquipment(List<CoreEquipmentNode> equipment, boolean detachFromOthers, boolean markForDownload) {
        String own = getPath() + "/" + EQUIPMENT_CHILD;
        for (CoreEquipmentNode eq : equipment) {
            if (detachFromOthers) {
                for (String devicePath : findDevicesRunning(eq.getPath())) {
                    if (!devicePath.equals(getPath()))
                        com.callazo.green.core.database.CoreDatabaseServer.putNode(devicePath + "/" + EQUIPMENT_CHILD, listWithout(devicePath, eq.getPath()));
                }
            }
            String list = listWithout(getPath(), eq.getPath());
            com.callazo.green.core.database.CoreDatabaseServer.putNode(own, list.isEmpty() ? eq.getPath() : list + "," + eq.getPath());
        }
        if (markForDownload)
            com.callazo.green.core.database.CoreDatabaseServer.putNode(getPath() + "/~downloadneeded", "true");
    }

    /** Makes this device the one that controls the equipment (their CONTROL_DEVICE attribute). */
    public void attachControllingEquipment(List<CoreEquipmentNode> equipment) {
        for (CoreEquipmentNode eq : equipment)
            eq.setCoreNodeAttribute(CONTROL_DEVICE, this);
    }

    /** The device's "~equipment" list without that path. */
    private static String listWithout(String devicePath, String eqPath) {
        String list = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(devicePath + "/" + EQUIPMENT_CHILD);
        StringBuilder kept = new StringBuilder();
        for (String item : (list == null ? "" : list).split(",")) {
            if (item.trim().isEmpty() || item.trim().equals(eqPath))
                continue;
            kept.append(kept.length() == 0 ? "" : ",").append(item.trim());
        }
        return kept.toString();
    }

    /** The paths of the devices whose "~equipment" list names the equipment. */
    static List<String> findDevicesRunning(String eqPath) {
        List<String> devices = new ArrayList<String>();
        for (java.util.Map.Entry<String, String> entry : com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild(EQUIPMENT_CHILD).entrySet()) {
            for (String item : entry.getValue().split(",")) {
                if (item.trim().equals(eqPath)) {
                    devices.add(entry.getKey());
                    break;
                }
            }
        }
        return devices;
    }

    /**
     * The device's BACnet device id as text, e.g. "8:1234" (its hidden child "~deviceid"; when that
     * is empty, "8:" and its INSTANCE_NUMBER, as discovery sets it); "" when it has none.
     */
    public String getDeviceId() {
        String id = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(getPath() + "/" + CoreBACnetHWDevice.DEVICE_ID_CHILD);
        if ((id == null || id.trim().isEmpty()) && getIntAttribute(INSTANCE_NUMBER) >= 0)
            return "8:" + getIntAttribute(INSTANCE_NUMBER);
        return id == null ? "" : id.trim();
    }

    /**
     * The device's BACnet device id as text; fromDevice asks for it as the device itself last
     * reported it rather than as configured. The core keeps one id per device (its hidden child
     * "~deviceid"), so both come from there.
     */
    public String getDeviceId(boolean fromDevice) {
        return getDeviceId();
    }

    /** The byte order of the device's numbers in its files: little endian when its hidden child "~endian" says "little", else big. */
    public com.callazo.green.comm.Buffer.Endian getEndian() {
        String endian = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(getPath() + "/~endian");
        return endian != null && endian.trim().equalsIgnoreCase("little") ? com.callazo.green.comm.Buffer.Endian.Little : com.callazo.green.comm.Buffer.Endian.Big;
    }

    /**
     * The equipment the device runs (see getEquipment()).
     * @param includeDriver whether the device's driver comes first in the list
     */
    public List<CoreEquipmentNode> getEquipment(boolean includeDriver) {
        return getEquipment(includeDriver, false);
    }

    /**
     * The equipment the device runs (see getEquipment()).
     * @param includeDriver     whether the device's driver comes first in the list
     * @param includeControlled whether the equipment the device controls (whose CONTROL_DEVICE it
     *                          is) follows
     */
    public List<CoreEquipmentNode> getEquipment(boolean includeDriver, boolean includeControlled) {
        List<CoreEquipmentNode> equipment = getEquipment();
        if (includeControlled) {
            CoreNode root = getSession().getRoot();
            for (java.util.Map.Entry<String, String> entry : com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild("~" + CONTROL_DEVICE.getKey()).entrySet()) {
                CoreNode node = entry.getValue().trim().equals(getPath()) ? root.nodeAt(entry.getKey()) : null;
                if (node instanceof CoreEquipmentNode && !equipment.contains(node))
                    equipment.add((CoreEquipmentNode) node);
            }
        }
        if (includeDriver) {
            try {
                CoreEquipmentNode driver = getDriver();
                equipment.remove(driver);
                equipment.add(0, driver);
            } catch (CoreIntegrityException e) {
                // a device without a driver runs only its listed equipment
            }
        }
        return equipment;
    }

    /**
     * The latest driver file whose name fits the pattern (a regular expression of file names; the
     * last in name order, since the names end in their versions); null when none fits.
     */
    public static java.io.File getLatestDriverDefinitionFromPattern(String pattern) {
        java.io.File latest = null;
        for (java.io.File file : com.callazo.green.core.ui.CJFileType.driver.getHelper().findAvailable()) {
            if (java.util.regex.Pattern.matches(pattern, file.getName())
                    && (latest == null || file.getName().compareTo(latest.getName()) > 0))
                latest = file;
        }
        return latest;
    }

    /**
     * The name of the latest driver file for the device's kind (see getLatestDriverDefinitionFromPattern,
     * with the driver pattern of getDeviceDefinition), without its extension; null when no driver
     * file fits.
     */
    public String getLatestDriverDefinition() {
        java.io.File latest = getLatestDriverDefinitionFromPattern(getDeviceDefinition().getDriverPattern());
        if (latest == null)
            return null;
        String name = latest.getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** Every hardware device of the store, in path order; the prototypes below /defs are none. */
    public static List<CoreNode> getAllDevices(CoreDataSession session) {
        List<CoreNode> devices = new ArrayList<CoreNode>();
        CoreNode root = session.getRoot();
        for (String nodePath : com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild(NODE_TYPE_CHILD).keySet()) {
            if (nodePath.startsWith("/defs/"))
                continue;
            CoreNode node = root.nodeAt(nodePath);
            if (node instanceof CoreHWDevice)
                devices.add(node);
        }
        return devices;
    }

    /**
     * The network the device lies in: the nearest node above it with a network number.
     * @throws CoreNotFoundException when there is none
     */
    public CoreNetwork findMyNetwork() throws CoreNotFoundException {
        for (CoreNode node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof CoreNetwork)
                return (CoreNetwork) node;
        }
        throw new CoreNotFoundException("Device " + getPath() + " lies in no network");
    }

    /** The instance number of the device's BACnet device id ("8:1234" gives 1234); -1 when it has none. */
    public int getDeviceNumber() {
        String id = getDeviceId();
        try {
            return id.isEmpty() ? -1 : Integer.parseInt(id.substring(id.indexOf(':') + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sets the device's BACnet device id to the instance number (object type 8). */
    public void setDeviceNumber(int deviceNumber) {
        com.callazo.green.core.database.CoreDatabaseServer.putNode(getPath() + "/" + CoreBACnetHWDevice.DEVICE_ID_CHILD, "8:" + deviceNumber);
    }

    /** Whether no device has the instance number. */
    public static boolean isUniqueDeviceNumber(CoreDataSession session, int deviceNumber) {
        for (CoreNode device : getAllDevices(session)) {
            if (((CoreHWDevice) device).getDeviceNumber() == deviceNumber)
                return false;
        }
        return true;
    }

    /**
     * Whether no CCN device and no CCN equipment of the database has the address (bus and element).
     * @param includeGateway     whether the CCN gateway's own element (on bus 0) counts as taken too
     * @param includeWorkstation whether the server's own element on CCN (on bus 0) counts as taken too
     */
    public static boolean isUniqueCcnBusAndElement(CoreDataSession session, int bus, int element, boolean includeGateway, boolean includeWorkstation)
            throws com.callazo.green.common.CJException {
        for (CoreNode device : getAllDevices(session)) {
            if (device instanceof CoreCcnHWDevice && ((CoreCcnHWDevice) device).getBusNumber() == bus
                    && ((CoreCcnHWDevice) device).getMacAddress() == element)
                return false;
        }
        NodeAttribute ccnBus = NodeAttribute.lookup("ccnbus");
        for (String path : com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild("~" + NodeAttribute.lookup("ccnelement").getKey()).keySet()) {
            CoreNode node = session.getRoot().nodeAt(path);
            if (node instanceof CoreEquipmentNode && node.getIntAttribute(ccnBus, -1) == bus
                    && node.getIntAttribute(NodeAttribute.lookup("ccnelement"), -1) == element)
                return false;
        }
        if (bus == 0 && includeGateway && com.callazo.green.core.ccn.CcnGatewaySettings.getElementNumber(session) == element)
            return false;
        if (bus == 0 && includeWorkstation && com.callazo.green.core.bacnet.ServerSettings.getWorkstationElementNumber(session) == element)
            return false;
        return true;
    }

    /**
     * The definition of the device's kind: the one its DEFINITION names, else the one of its model
     * name (an unknown definition when none fits).
     */
    public com.callazo.green.core.utility.DeviceDefinition getDeviceDefinition() {
        if (hasAttribute(DEFINITION) && !getAttribute(DEFINITION).trim().isEmpty()) {
            try {
                return com.callazo.green.core.utility.DeviceDefinition.getDefinitionByPath(getAttribute(DEFINITION).trim());
            } catch (CoreNotFoundException e) {
                // the definition went away: the model name's
            }
        }
        return com.callazo.green.core.utility.DeviceDefinition.getDefinitionForModelName(getAttribute(MODEL_NAME, "").trim());
    }

    private static final NodeAttribute SCREEN_FILE = NodeAttribute.lookup("screenfile");
    private static final NodeAttribute DOWNLOAD_OPTION = NodeAttribute.lookup("downloadoption");

    /** The screen file the device shows (its "~screenfile"); "" when it has none. */
    public String getScreenFileName() {
        return getAttribute(SCREEN_FILE, "").trim();
    }

    /** Whether the device's data has not been read from it yet (see getIsUploaded). */
    public boolean isNotUploaded() {
        return !getIsUploaded();
    }

    /** How the device is to be downloaded. */
    public enum DownloadOptionSetting {
        /** Download what is marked as changed. */
        MARKER
    }

    /** The device's download option ("~downloadoption", a DownloadOptionSetting name); MARKER when unset or unknown. */
    public DownloadOptionSetting getDownloadOptionSetting() {
        try {
            return DownloadOptionSetting.valueOf(getAttribute(DOWNLOAD_OPTION, "").trim());
        } catch (IllegalArgumentException e) {
            return DownloadOptionSetting.MARKER;
        }
    }

    /** The device instance the server's events are sent as ("/trees/config/system/event_recipient_instance"); -1 when unset. */
    public static int getEventRecipientDeviceID(CoreDataSession session) {
        return systemNumber("/trees/config/system/event_recipient_instance");
    }

    /** The server's own BACnet device instance ("/trees/config/system/device_instance"); -1 when unset. */
    public static int getSystemDeviceID(CoreDataSession session) {
        return systemNumber("/trees/config/system/device_instance");
    }

    private static int systemNumber(String nodePath) {
        String value = com.callazo.green.core.database.CoreDatabaseServer.getNodeValue(nodePath);
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
