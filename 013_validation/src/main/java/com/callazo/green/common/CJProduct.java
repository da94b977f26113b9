package com.callazo.green.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Product-wide services: the fault log and the product's modes.
 */
public class CJProduct {
    private static final String FAULT_LOG_NAME = "faults.log";

    private CJProduct() {
    }

    /**
     * Writes a fault to standard error and appends it to logs/faults.log below the base directory.
     */
    public static void logFault(String message) {
        logFault(message, null);
    }

    public static synchronized void logFault(String message, Throwable cause) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message;
        System.err.println(line);
        if (cause != null)
            cause.printStackTrace();
        File logsDir = CJProductDirectories.getLogsDir();
        if (!logsDir.isDirectory())
            return;
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(logsDir, FAULT_LOG_NAME), true))) {
            out.println(line);
            if (cause != null)
                cause.printStackTrace(out);
        } catch (IOException e) {
            System.err.println("Cannot write fault log: " + e);
        }
    }

    /** The properties directory of the installation (see CJProductDirectories). */
    public static File getPropertiesDir() {
        return CJProductDirectories.getPropertiesDir();
    }

    /**
     * True only in developer mode with the override of built-in authorization. Developer mode
     * comes from a developer licence, which this build has no way to verify, so it is never on.
     */
    public static boolean isDeveloperIgnoreOverride() {
        return false;
    }
}
