package com.callazo.green.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Product-wide services: the fault log and the product's modes.
 */
public class CJProduct {
    private static final String FAULT_LOG_NAME = "faults.log";

    protected CJProduct() {
    }

    /**
     * Writes a fault to standard error and appends it to logs/faults/faults.log below the base directory.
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
        File faultsDir = new File(logsDir, "faults");
        faultsDir.mkdir();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(faultsDir, FAULT_LOG_NAME), true))) {
            out.println(line);
            if (cause != null)
                cause.printStackTrace(out);
        } catch (IOException e) {
            System.err.println("Cannot write fault log: " + e);
        }
    }

    /** The base directory of the installation (see CJProductDirectories). */
    public static File getBaseDir() {
        return CJProductDirectories.getBaseDir();
    }

    /** A properties directory set in place of the installation's (setPropertiesDir), or null. */
    private static volatile File propertiesDir;

    /** The properties directory of the installation (see CJProductDirectories), or the one set. */
    public static File getPropertiesDir() {
        return propertiesDir != null ? propertiesDir : CJProductDirectories.getPropertiesDir();
    }

    /** Points the product at another properties directory (the one initProduct reads). */
    protected static void setPropertiesDir(File directory) {
        propertiesDir = directory;
    }

    /** The resources directory of the installation (see CJProductDirectories). */
    protected static File getResourcesDir() {
        return CJProductDirectories.getResourcesDir();
    }

    /** Settings of no product: nothing set, and no layer below. */
    protected static final Properties EMPTY_PROPERTIES = new Properties();

    /**
     * The secured settings of each product, from its signed licence. No signature is ever taken
     * as good (verifySecuredPropertiesFile), so no product gets any.
     */
    protected static final java.util.Map<Product, Properties> securedPropertiesMap = new java.util.EnumMap<Product, Properties>(Product.class);

    /**
     * Starts a product from the properties directory. With loadSecured, its secured settings come
     * from the signed licence there (license.properties), read only if its signature is good,
     * which it never is here, so the product's secured settings stay empty.
     */
    protected static void initProduct(Product product, boolean loadSecured) throws IOException {
        if (loadSecured) {
            File license = new File(getPropertiesDir(), "license.properties");
            if (license.isFile() && verifySecuredPropertiesFile(license, "license")) {
                Properties secured = new Properties();
                try (java.io.InputStream in = new java.io.FileInputStream(license)) {
                    secured.load(in);
                }
                securedPropertiesMap.put(product, secured);
            }
        }
    }

    /**
     * True only in developer mode with the override of built-in authorization. Developer mode
     * comes from a developer licence, which this build has no way to verify, so it is never on.
     */
    public static boolean isDeveloperIgnoreOverride() {
        return false;
    }

    private static volatile boolean developer;

    /**
     * Whether the whole product is in developer mode. It is switched on only after a passed
     * developer challenge (sudev), which this build cannot pass: it holds no passphrase key.
     */
    public static boolean isDeveloper() {
        return developer;
    }

    /** Switches the product's developer mode; callers switch it on only after a passed challenge. */
    public static void setDeveloper(boolean enabled) {
        developer = enabled;
    }

    /**
     * Whether the signature in a signed properties file is good. Signed properties files are
     * signed with the maker's key, and this build holds no key to check them with, so no
     * signature is ever taken as good.
     * @param sigBase the base name of the signature property (e.g. "license" for license.properties)
     */
    public static boolean verifySecuredPropertiesFile(File file, String sigBase) {
        return false;
    }

    private static volatile String hostName;

    /** The name of this machine, looked up once; "localhost" when it cannot be found. */
    public static String getHostName() {
        if (hostName == null) {
            try {
                hostName = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.io.IOException e) {
                hostName = "localhost";
            }
        }
        return hostName;
    }

    /** The product name shown with the version in about pages (the same as getDistName). */
    public static String getDistProductName() {
        return getDistName();
    }

    /** The product name shown to users (system property callazo.green.distname). */
    public static String getDistName() {
        return System.getProperty("callazo.green.distname", "Building Automation Server");
    }

    /**
     * The version of this build: the system property callazo.green.buildversion, else the
     * version Maven recorded in this module's jar; "development" when run from class folders.
     */
    public static String getBuildVersion() {
        String version = System.getProperty("callazo.green.buildversion");
        if (version != null)
            return version;
        try (java.io.InputStream in = CJProduct.class.getResourceAsStream("/META-INF/maven/com.callazo/validation/pom.properties")) {
            if (in != null) {
                Properties pom = new Properties();
                pom.load(in);
                if (pom.getProperty("version") != null)
                    return pom.getProperty("version");
            }
        } catch (IOException ignored) {
        }
        return "development";
    }

    /** Describes this build: the day its classes were made (the date of their jar or folder). */
    public static String getBuildDescription() {
        try {
            java.security.CodeSource source = CJProduct.class.getProtectionDomain().getCodeSource();
            File built = source == null ? null : new File(source.getLocation().toURI());
            if (built != null && built.exists())
                return "built " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(built.lastModified()));
        } catch (java.net.URISyntaxException | IllegalArgumentException | SecurityException ignored) {
        }
        return "";
    }

    /** The bin directory below the base directory: class folders (bin/classes/<part>) and bin/lib jars. */
    public static File getBinDir() {
        return new File(CJProductDirectories.getBaseDir(), "bin");
    }

    public static File getWebrootDir() {
        return CJProductDirectories.getWebrootDir();
    }

    public static File getLogsDir() {
        return CJProductDirectories.getLogsDir();
    }

    /** Replaced only by initProduct and by tests that start the product from empty settings. */
    protected static Properties properties = new CJProperties(System.getProperties());

    /**
     * The product's settings, one set for the whole process. A name not set here is looked up in
     * the system properties, the layer below (see CJProperties.getDefaults).
     */
    public static Properties getProperties() {
        return properties;
    }

    /** Sets one of the product's settings for the rest of the process's life. */
    public static void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /**
     * A secured property comes from the product's signed licence. This build has no way to verify
     * one, so no secured property is ever set and the answer is always null.
     */
    public static String getSecuredProperty(String name) {
        return null;
    }

    /**
     * The Adler-32 checksums the product expects of its logo images under the webroot, from the
     * product's settings (callazo.green.checksum.logo, .smalllogo, .aboutlogo, .mainlogo). A
     * checksum not set is -1, which no file has, so that logo is not shown.
     */
    public static long getChecksumLogo() {
        return getChecksum("logo");
    }

    public static long getChecksumSmallLogo() {
        return getChecksum("smalllogo");
    }

    public static long getChecksumAboutLogo() {
        return getChecksum("aboutlogo");
    }

    public static long getChecksumMainLogo() {
        return getChecksum("mainlogo");
    }

    /** The programs built on this code: the server itself (DEFAULT) and the engineering tools. */
    public enum Product {
        DEFAULT,
        FIELDASSISTANT,
        LOGICBUILDER
    }

    /**
     * A secured setting of one product: null, as no secured settings are ever loaded (see
     * getSecuredProperty(String)).
     */
    public static String getSecuredProperty(Product product, String name) {
        return getSecuredProperty(product.name().toLowerCase(java.util.Locale.ROOT) + "." + name);
    }

    /**
     * Whether the product lets its user edit the permissions of files: only for a licence holder
     * with an author id, which this build never has.
     */
    public static boolean doesSupportEditingPermissions() {
        return !com.callazo.green.common.foundation.permissions.License.getPermissionsId().getId().isEmpty();
    }

    /** One of the product's settings (see getProperties); null when it is not set. */
    public static String getProperty(String name) {
        return properties.getProperty(name);
    }

    /** One of the product's settings; defaultValue when it is not set. */
    public static String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    /** One of the product's settings as a whole number; defaultValue when it is not set or no number. */
    public static int getIntProperty(String name, int defaultValue) {
        String value = properties.getProperty(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The full (domain-qualified) name of this machine; the plain host name when none is known. */
    public static String getFullHostName() {
        try {
            return java.net.InetAddress.getLocalHost().getCanonicalHostName();
        } catch (java.io.IOException e) {
            return getHostName();
        }
    }

    public static boolean isOsWindows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    }

    public static boolean isOsUnixBased() {
        return !isOsWindows();
    }

    /**
     * Whether the server runs on the product's own appliance, where physical access to the
     * machine is proven at its front panel (setting callazo.green.aopen, default false).
     */
    public static boolean isAOpen() {
        return "true".equalsIgnoreCase(getProperty("callazo.green.aopen"));
    }

    /** Whether this process was started with a Java debugger agent listening (jdwp). */
    public static boolean isRemoteDebuggingEnabled() {
        for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.contains("jdwp"))
                return true;
        }
        return false;
    }

    /** The BACnet protocol, the server's own, is on unless the setting callazo.green.protocol.bacnet is "false". */
    public static boolean doesBACnetProtocol() {
        return !"false".equalsIgnoreCase(getProperty("callazo.green.protocol.bacnet"));
    }

    /**
     * Whether the product uploads schedules from its controllers (and so keeps schedule categories
     * to match them): on unless the setting callazo.green.uploadschedules is "false".
     */
    public static boolean doesUploadSchedules() {
        return !"false".equalsIgnoreCase(getProperty("callazo.green.uploadschedules"));
    }

    /** The CCN protocol is a licensed feature (Feature.CcnProtocol). */
    public static boolean doesCcnProtocol() {
        return Feature.CcnProtocol.isSupported();
    }

    /**
     * Whether this station registers itself as a foreign device with a BBMD when the CCN setup is
     * done (see FDSetup): only when the setting callazo.green.autofdregistration is "true".
     */
    public static boolean doesAutoFDRegistration() {
        return "true".equalsIgnoreCase(getProperty("callazo.green.autofdregistration"));
    }

    /**
     * Whether pages draw image maps with the color map control (a control of the browser) rather
     * than as plain images with an image map: only when the setting callazo.green.colormapcontrol
     * is "true".
     */
    public static boolean doesColorMapControl() {
        return "true".equalsIgnoreCase(getProperty("callazo.green.colormapcontrol"));
    }

    /** The CMnet protocol is on only when the setting callazo.green.protocol.cmnet is "true". */
    public static boolean doesCMnetProtocol() {
        return "true".equalsIgnoreCase(getProperty("callazo.green.protocol.cmnet"));
    }

    /** Whether an operator may shut the server down from the web UI (setting callazo.green.remoteshutdown). */
    public static boolean doesRemoteShutdown() {
        return "true".equalsIgnoreCase(getProperty("callazo.green.remoteshutdown"));
    }

    /**
     * The key of the product family the licence is for ("IV", "PV", "CV", ...). The family is a
     * secured property of the signed licence, which this build has no way to verify, so it is
     * always "" (no family).
     */
    /** The product families a licence may name. */
    public enum Family {
        OEMCTRL
    }

    /**
     * The product family the licence is for, a secured property of the signed licence; this build
     * has no way to verify one, so there is none (null).
     */
    public static Family getFamily() {
        String family = getSecuredProperty("product.family");
        for (Family value : Family.values()) {
            if (value.name().equalsIgnoreCase(family))
                return value;
        }
        return null;
    }

    /**
     * Whether the licence is an internal application engineer's (who may use and open everything),
     * a secured property of the signed licence; this build has no way to verify one, so never.
     */
    public static boolean isInternalApplicationEngineer() {
        return "true".equals(getSecuredProperty("internal.application.engineer"));
    }

    public static String getFamilyKey() {
        String family = getSecuredProperty("product.family");
        return family == null ? "" : family;
    }

    /**
     * The vendor channels the product is sold for ("alc", "carrier", ...), a comma-separated
     * secured property of the signed licence. This build has no way to verify one, so the list is
     * always empty (no channel).
     */
    public static java.util.List<String> getSupportedChannels() {
        java.util.List<String> channels = new java.util.ArrayList<String>();
        String property = getSecuredProperty("product.channels");
        if (property != null) {
            for (String channel : property.split(",")) {
                if (channel.trim().length() > 0)
                    channels.add(channel.trim());
            }
        }
        return channels;
    }

    /**
     * Whether the product is registered to its owner. Registration is part of the signed
     * licence, which this build has no way to verify, so it is never registered.
     */
    public static boolean isRegistered() {
        return getSecuredProperty("product.registered") != null;
    }

    /**
     * Checks a licence before it is installed. A licence is signed with the maker's key, and this
     * build holds no key to check it with, so every licence is refused.
     * @throws CJException always, naming the licence
     */
    public static void verifyLicense(java.util.Properties license) throws CJException {
        throw new CJException("The licence cannot be verified");
    }

    private static long getChecksum(String image) {
        String value = properties.getProperty("callazo.green.checksum." + image);
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
