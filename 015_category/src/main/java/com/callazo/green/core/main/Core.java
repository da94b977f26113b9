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

    /** Milliseconds since the core was loaded. */
    public static long getSystemUptime() {
        return System.currentTimeMillis() - startTime;
    }
}
