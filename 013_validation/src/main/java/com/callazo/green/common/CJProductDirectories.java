package com.callazo.green.common;

import java.io.File;

/**
 * The product's directory layout. Everything sits below one base directory, taken from the system
 * property {@value #BASE_DIR_PROPERTY} or, when that is unset, the working directory.
 */
public class CJProductDirectories {
    public static final String BASE_DIR_PROPERTY = "callazo.green.basedir";

    private CJProductDirectories() {
    }

    public static File getBaseDir() {
        String base = System.getProperty(BASE_DIR_PROPERTY);
        return new File(base == null || base.isEmpty() ? System.getProperty("user.dir") : base).getAbsoluteFile();
    }

    /** Resources of the installation: licences, trusted certificates, properties. */
    public static File getResourcesDir() {
        return new File(getBaseDir(), "resources");
    }

    /** Settings files (AbstractSettingsManager) and other properties. */
    public static File getPropertiesDir() {
        return new File(getResourcesDir(), "properties");
    }

    /** The core's own data: operators, the node store and the audit log. */
    public static File getDataDir() {
        return new File(getBaseDir(), "data");
    }

    public static File getWebrootDir() {
        return new File(getBaseDir(), "webroot");
    }

    public static File getLogsDir() {
        return new File(getBaseDir(), "logs");
    }

    /** Creates the directories of the layout that are missing. */
    public static void createDirectories() {
        for (File dir : new File[]{getBaseDir(), getResourcesDir(), getPropertiesDir(), getDataDir(), getWebrootDir(), getLogsDir()}) {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new CJRuntimeException("Cannot create directory " + dir);
        }
    }
}
