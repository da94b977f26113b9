package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The touch screen files of devices (BACview, keypad, TouchView and S37 screens), kept in their
 * own directories below the screen file directory (CJFileType.screenfile). A device names its
 * screen file by the path below that directory in its attribute "screenfile"; a device whose screen
 * file changed is marked (attribute "screenfilechanged") for its next download.
 */
public class ScreenFileHelper {
    static final NodeAttribute SCREEN_FILE = NodeAttribute.lookup("screenfile");
    static final NodeAttribute SCREEN_FILE_CHANGED = NodeAttribute.lookup("screenfilechanged");

    public static final FileFilter BACVIEW_FILTER = extension(".bacview");
    public static final FileFilter KPD_FILTER = extension(".kpd");
    public static final FileFilter TOUCHVIEW_FILTER = extension(".touchview");
    public static final FileFilter S37_FILTER = extension(".s37");

    private ScreenFileHelper() {
    }

    private static FileFilter extension(final String extension) {
        return new FileFilter() {
            public boolean accept(File file) {
                return !file.isDirectory() && file.getName().toLowerCase(Locale.ROOT).endsWith(extension);
            }
        };
    }

    private static File root() {
        return CJFileType.screenfile.getHelper().createFileFromString("");
    }

    public static File getBacviewSaveDirectory() {
        return new File(root(), "bacview");
    }

    public static File getKpdSaveDirectory() {
        return new File(root(), "kpd");
    }

    public static File getTouchviewSaveDirectory() {
        return new File(root(), "touchview");
    }

    public static File getS37SaveDirectory() {
        return new File(root(), "s37");
    }

    /** The path of the file below the screen file directory, with '/' separators. */
    public static String createRelativePath(File file) {
        return file == null ? null : CJFileType.screenfile.getHelper().createStringFromFile(file);
    }

    /** The device's screen file; null when it has none. */
    public static File getScreenFile(CoreHWDevice device) {
        String path = device.getAttribute(SCREEN_FILE, "");
        return path.isEmpty() ? null : CJFileType.screenfile.getHelper().createFileFromString(path);
    }

    /** The keypad files there are, as paths below the screen file directory. */
    public static List<String> getAvailableKpdPaths() {
        return paths(getKpdSaveDirectory(), KPD_FILTER);
    }

    /** The BACview, TouchView and S37 files there are, as paths below the screen file directory. */
    public static List<String> getAvailableScreenFilePaths() {
        List<String> result = paths(getBacviewSaveDirectory(), BACVIEW_FILTER);
        result.addAll(paths(getTouchviewSaveDirectory(), TOUCHVIEW_FILTER));
        result.addAll(paths(getS37SaveDirectory(), S37_FILTER));
        return result;
    }

    private static List<String> paths(File dir, FileFilter filter) {
        List<String> result = new ArrayList<String>();
        File[] files = dir.listFiles(filter);
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files)
                result.add(createRelativePath(file));
        }
        return result;
    }

    /** The devices whose screen file is the file. */
    public static List<CoreHWDevice> getDevicesWithScreen(File screenFile, CoreDataSession session) {
        List<CoreHWDevice> result = new ArrayList<CoreHWDevice>();
        String path = createRelativePath(screenFile);
        for (CoreNode device : CoreHWDevice.getAllDevices(session)) {
            if (device instanceof CoreHWDevice && path.equals(device.getAttribute(SCREEN_FILE, "")))
                result.add((CoreHWDevice) device);
        }
        return result;
    }

    /** Marks the devices whose screen file is the file for download of it; returns them. */
    public static List<CoreHWDevice> markAllDevicesWithScreen(File screenFile, CoreDataSession session) throws CJException {
        List<CoreHWDevice> devices = getDevicesWithScreen(screenFile, session);
        for (CoreHWDevice device : devices)
            device.setBooleanAttribute(SCREEN_FILE_CHANGED, true);
        return devices;
    }
}
