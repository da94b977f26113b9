package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;

import java.io.File;

/**
 * The running core as its parts see it: its settings (the product properties, see
 * CJProduct.getProperties) and its current system.
 */
public class Core {
    private static final long startTime = System.currentTimeMillis();

    private Core() {
    }

    /** The directory of the current system (see CoreProduct.getSystemDir). */
    public static File getSystemDirectory() {
        return CoreProduct.getSystemDir();
    }

    /** The setting, or defaultValue when it is not set. */
    public static String getProperty(String name, String defaultValue) {
        return CJProduct.getProperties().getProperty(name, defaultValue);
    }

    /** The setting as a number; defaultValue when it is not set or is no number. */
    public static int getIntProperty(String name, int defaultValue) {
        String value = CJProduct.getProperties().getProperty(name);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reports an error the core cannot recover from in the part that met it (the part stops its
     * work): it is written to the fault log with its cause.
     */
    public static void fatalError(String message, Throwable cause) {
        CJProduct.logFault("Fatal error: " + message, cause);
    }

    /**
     * Whether the system has more hardware devices than the licence allows (its number for
     * Feature.SystemDeviceLimit; without a licence none).
     */
    public static boolean excessiveDevices() {
        try {
            return com.callazo.green.core.data.CoreHWDevice.getAllDevices(com.callazo.green.core.data.CoreDataSession.getRootSession()).size()
                    > com.callazo.green.common.Feature.SystemDeviceLimit.intValue();
        } catch (com.callazo.green.common.CJRuntimeException e) {
            return false; // no database: no devices
        }
    }

    /**
     * Whether the system runs more control programs (equipment) than the licence allows. The
     * licence features carry no number for them, so a licence allows none: any equipment is too
     * many.
     */
    public static boolean excessiveSp() {
        try {
            return !com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild("~definition").isEmpty();
        } catch (com.callazo.green.common.CJRuntimeException e) {
            return false; // no database: no equipment
        }
    }

    /**
     * Whether the licence in force is the one the server started with (the limits were counted
     * against it). No licence file is ever loaded on this server, so it is always the same (none).
     */
    public static boolean isSameFile() {
        return true;
    }

    /** Milliseconds since the core was loaded. */
    public static long getSystemUptime() {
        return System.currentTimeMillis() - startTime;
    }
}
