package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Saves the objects of a test device into device settings and restores them from there, and
 * finds the test device's directory: the setting (system property) "testdevice.dir", else
 * "testdevice" in the working directory. The settings file there is "device.properties"; the
 * file objects' .bin files lie beside it.
 */
public class ObjectHelper {
    public static final String DEVICE_DIR_PROPERTY = "testdevice.dir";
    public static final String DEVICE_PROPERTIES_FILE = "device.properties";

    private ObjectHelper() {
    }

    /** The test device's directory (it may not exist yet). */
    public static File getDeviceDir() {
        String dir = System.getProperty(DEVICE_DIR_PROPERTY);
        return dir != null && !dir.trim().isEmpty() ? new File(dir.trim()) : new File(System.getProperty("user.dir"), "testdevice");
    }

    /** The directory to save to and restore from, made when it is missing. */
    public static File getRestoreFrom(File deviceDir) {
        if (!deviceDir.isDirectory() && !deviceDir.mkdirs())
            System.out.println("Cannot make the test device directory " + deviceDir);
        return deviceDir;
    }

    public static File getDevicePropertiesFile() {
        return new File(getRestoreFrom(getDeviceDir()), DEVICE_PROPERTIES_FILE);
    }

    /** The saved settings of the test device; empty when none are saved. */
    public static Properties getTestDeviceProperties() throws IOException {
        Properties props = new Properties();
        File f = getDevicePropertiesFile();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            }
        }
        return props;
    }

    private static List<BACnetObjectEx> objectsOf(BACnetDevice device) {
        List<BACnetObjectEx> list = new ArrayList<>();
        if (!(device instanceof BACnetDeviceSpec))
            return list;
        BACnetDeviceSpec spec = (BACnetDeviceSpec) device;
        for (Object id : spec.getLocalObjectTable()) {
            IBACnetObject o = spec.getLocalObject(BACnet.stringToInt((String) id));
            if (o instanceof BACnetObjectEx)
                list.add((BACnetObjectEx) o);
        }
        return list;
    }

    /**
     * Puts the settings of the device's objects into props, with "&lt;type&gt;.instances" lists
     * a test device creates them from again, and writes changed file contents to their files. A
     * device that is no device spec has no objects to save.
     */
    public static void saveDevice(BACnetDevice device, Properties props) {
        Map<String, List<String>> instances = new LinkedHashMap<>();
        for (BACnetObjectEx o : objectsOf(device)) {
            synchronized (o) {
                o.saveProperties(props);
            }
            if (o instanceof FileObject)
                ((FileObject) o).stop();
            else
                instances.computeIfAbsent(o.getShortName(), k -> new ArrayList<>()).add(Integer.toString(o.getInstance()));
        }
        for (Map.Entry<String, List<String>> e : instances.entrySet())
            props.setProperty(e.getKey() + ".instances", String.join(",", e.getValue()));
        if (device instanceof BACnetDeviceSpec)
            props.setProperty("Description", ((BACnetDeviceSpec) device).getDesc());
    }

    /** Gives the device's objects their settings from props again. */
    public static void restoreDevice(BACnetDevice device, Properties props) {
        for (BACnetObjectEx o : objectsOf(device)) {
            synchronized (o) {
                o.loadProperties(props);
            }
        }
    }

    /** "true,false,true" as bits; missing ones are false. */
    static boolean[] parseBits(String text, int count) {
        boolean[] bits = new boolean[count];
        String[] parts = text.split(",");
        for (int i = 0; i < count && i < parts.length; i++)
            bits[i] = Boolean.parseBoolean(parts[i].trim());
        return bits;
    }

    static String formatBits(boolean[] bits) {
        StringBuilder sb = new StringBuilder();
        for (boolean b : bits) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(b);
        }
        return sb.toString();
    }
}
