package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds BACnet devices and objects in the node tree by their ids. A device node holds its device
 * id ("8:&lt;instance&gt;") in its hidden child "~deviceid"; an object node below a device holds
 * its object id ("&lt;type&gt;:&lt;instance&gt;") in its hidden child "~objectid". The cache is
 * filled from the whole tree at the first lookup and again when a cached path no longer holds the
 * id it was cached for (the tree changed); resetCache empties it, e.g. after a discovery.
 */
public class DeviceAndObjectCache {
    static final String DEVICE_ID_CHILD = "~deviceid";
    static final String OBJECT_ID_CHILD = "~objectid";

    /** Device paths by device id. */
    private static Map<String, String> devices;
    /** Object paths by object id, by the id of the device they are in. */
    private static Map<String, Map<String, String>> objects;

    private DeviceAndObjectCache() {
    }

    /** Empties the cache; the next lookup fills it again. */
    public static synchronized void resetCache() {
        devices = null;
        objects = null;
    }

    /** The cache as lines: each device id with its path, then its objects' ids and paths, indented. */
    public static synchronized List<String> displayCache() {
        fill(false);
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> device : devices.entrySet()) {
            lines.add(device.getKey() + " " + device.getValue());
            Map<String, String> objs = objects.get(device.getKey());
            if (objs != null)
                for (Map.Entry<String, String> obj : objs.entrySet())
                    lines.add("    " + obj.getKey() + " " + obj.getValue());
        }
        return lines;
    }

    /**
     * The path of the device with the id ("8:1234").
     * @throws CoreNotFoundException when the id is malformed or no device has it
     */
    public static synchronized String findDevicePath(String deviceId) throws CoreNotFoundException {
        String id = normalize(deviceId, "device id");
        String path = lookUp(devices(false), id, DEVICE_ID_CHILD);
        if (path == null)
            path = lookUp(devices(true), id, DEVICE_ID_CHILD);
        if (path == null)
            throw new CoreNotFoundException("Device " + id + " not found");
        return path;
    }

    /**
     * The node of the device with the id ("8:1234"), in the session.
     * @throws CoreNotFoundException when the id is malformed or no device has it
     */
    public static CoreNode findDeviceNode(CoreDataSession session, String deviceId) throws CoreNotFoundException {
        return session.getRoot().nodeAt(findDevicePath(deviceId));
    }

    /**
     * The node of the object with the id ("0:1") in the device with the id ("8:1234"), in the
     * session.
     * @throws CoreNotFoundException when an id is malformed or there is no such object
     */
    public static CoreNode findObjectNode(CoreDataSession session, String deviceId, String objectId) throws CoreNotFoundException {
        String devId = normalize(deviceId, "device id");
        String objId = normalize(objectId, "object id");
        String path;
        synchronized (DeviceAndObjectCache.class) {
            fill(false);
            path = lookUp(objects.get(devId), objId, OBJECT_ID_CHILD);
            if (path == null) {
                fill(true);
                path = lookUp(objects.get(devId), objId, OBJECT_ID_CHILD);
            }
        }
        if (path == null)
            throw new CoreNotFoundException("Object " + objId + " of device " + devId + " not found");
        return session.getRoot().nodeAt(path);
    }

    /** "type:instance" with both parts as plain numbers. */
    private static String normalize(String id, String what) throws CoreNotFoundException {
        String[] parts = id == null ? new String[0] : id.trim().split(":");
        try {
            if (parts.length == 2)
                return Integer.parseInt(parts[0].trim()) + ":" + Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new CoreNotFoundException("Bad " + what + " '" + id + "': expected <type>:<instance>");
    }

    /** The cached path of the id when the node there still holds the id; else null. */
    private static String lookUp(Map<String, String> map, String id, String idChild) {
        String path = map == null ? null : map.get(id);
        if (path == null)
            return null;
        String held = CoreDatabaseServer.getNodeValue(path + "/" + idChild);
        try {
            return held != null && normalize(held, "id").equals(id) ? path : null;
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    private static Map<String, String> devices(boolean refill) {
        fill(refill);
        return devices;
    }

    private static void fill(boolean refill) {
        if (devices != null && !refill)
            return;
        devices = new TreeMap<String, String>();
        objects = new TreeMap<String, Map<String, String>>();
        if (CoreDatabaseServer.isDatabaseAvailable())
            scan("/", null);
    }

    private static void scan(String path, String deviceId) {
        String devId = deviceId;
        String prefix = path.equals("/") ? "" : path;
        String held = CoreDatabaseServer.getNodeValue(prefix + "/" + DEVICE_ID_CHILD);
        boolean isDevice = false;
        if (held != null) {
            try {
                devId = normalize(held, "device id");
                devices.put(devId, path);
                isDevice = true;
            } catch (CoreNotFoundException e) {
                // a malformed id names no device
            }
        }
        String objId = CoreDatabaseServer.getNodeValue(prefix + "/" + OBJECT_ID_CHILD);
        if (objId != null && devId != null && !isDevice) {
            try {
                String id = normalize(objId, "object id");
                Map<String, String> objs = objects.get(devId);
                if (objs == null)
                    objects.put(devId, objs = new TreeMap<String, String>());
                objs.put(id, path);
            } catch (CoreNotFoundException e) {
                // a malformed id names no object
            }
        }
        for (String child : CoreDatabaseServer.getChildPaths(path))
            if (child.charAt(child.lastIndexOf('/') + 1) != '~')
                scan(child, devId);
    }
}
