package com.callazo.green.core.main;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.ConnectionStarter;
import com.callazo.green.core.process.executable.Telnetd;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.web.auth.WebOperatorAuthenticator;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebserverSettingsManager;
import com.callazo.green.webserver.impl.WebserverFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The server's start. It sets up the product's directories below the base directory, starts the
 * core (its data: nodes, operators, audit log) and then the embedded web server, and stops both
 * when the JVM shuts down.
 * <p>
 * The web server finds its files (webserver/..., webroot/...) relative to the working directory,
 * so the base directory is the working directory; the system property callazo.green.basedir, when
 * given, must name that same directory. These system properties change the web server settings
 * before the start (they are saved, and server.xml is kept in step):
 * callazo.green.address, callazo.green.port, callazo.green.sslport, callazo.green.sslmode
 * (off, on, both); an empty port or mode leaves the setting as it is. The core's BACnet/IP connection
 * comes from the settings bacnet.ip.* (see ConnectionStarter).
 */
public class CoreApp {
    private static final String SETTING_PREFIX = "callazo.green.";
    private static final String FIRST_OPERATOR = "administrator";

    private static final String DESIGN_MODE_PROPERTY = SETTING_PREFIX + "designmode";
    private static final String ROOT_WEB_XML = "webroot/WEB-INF/web.xml";
    /** The web UI's pages of the login path, put into the webroot at every start (below webroot/). */
    private static final String[] WEB_UI_PAGES = {
            "_common/cjmaker.js",
            "_common/lvl5/failuremessage.jsp",
            "_common/lvl5/main.jsp",
            "_common/lvl5/default_area_graphic.jsp",
            "_common/lvl5/startup_language.jsp",
            "_common/lvl5/startup_license.jsp",
            "_common/lvl5/startup_form.jsp",
            "_common/lvl5/includes/first.jsp",
            "_common/lvl5/skin/css/login_page_css.jsp",
            "_common/lvl5/skin/cachedimages.inc",
            "_common/lvl5/util/changepassword.jsp",
            "_common/lvl5/util/uploadfile.jsp",
            "_common/lvl5/debug/tracefilter.jsp",
            "_common/lvl5/util/browserapi.js",
            "_common/lvl5/util/copyclipboard.js",
            "_common/lvl5/util/errorhandler.js",
            // the tags, the pages of navigation and add-on includes
            "WEB-INF/green.tld",
            "_common/lvl5/darkblank.html",
            "_common/lvl5/texturedblank.html",
            "_common/wap/blank.jsp",
            "_common/wap/events.jsp",
            "_common/wap/wml/system/alarmlist.jsp",
            "_common/wap/wml/system/alarmdetail.jsp",
            "_common/wap/xhtml/system/alarmlist.jsp",
            "_common/wap/xhtml/system/alarmdetail.jsp",
            "_common/wap/xhtmlmp/system/alarmlist.jsp",
            "_common/wap/xhtmlmp/system/alarmdetail.jsp",
            "_common/lvl5/bookmark.jsp",
            "_common/lvl5/includes/addons/addon_content.jsp",
            "_common/lvl5/includes/addons/invalid_content.jsp",
            "_common/lvl5/util/license_registration_problem.jsp",
            "_common/lvl5/cjx/tablexform.xsl",
            // the small-screen pages (login, error, menu, set value) and the view of a location
            "_common/wap/location.xml", "_common/wap/failuremessage.jsp",
            "_common/wap/linkpage.jsp", "_common/wap/wml/login.jsp",
            "_common/wap/wml/error.jsp", "_common/wap/wml/system/options.jsp",
            "_common/wap/wml/setvalue/default.jsp", "_common/wap/wml/setvalue/generic.jsp",
            "_common/wap/wml/setvalue/list.jsp", "_common/wap/xhtml/login.jsp",
            "_common/wap/xhtml/error.jsp", "_common/wap/xhtml/system/options.jsp",
            "_common/wap/xhtml/setvalue/default.jsp", "_common/wap/xhtml/setvalue/generic.jsp",
            "_common/wap/xhtml/setvalue/list.jsp", "_common/wap/xhtmlmp/login.jsp",
            "_common/wap/xhtmlmp/error.jsp", "_common/wap/xhtmlmp/system/options.jsp",
            "_common/wap/xhtmlmp/setvalue/default.jsp", "_common/wap/xhtmlmp/setvalue/generic.jsp",
            "_common/wap/xhtmlmp/setvalue/list.jsp",
            // the page of a report (its formats)
            "_common/lvl5/reports/enhanced_report.jsp",
            // the include that binds a location's data for the tags of its page; the server's
            // connections
            "_common/lvl5/includes/binders.jsp",
            "_common/lvl5/connections.jsp",
            // the global copy page of the copy command
            "_common/lvl5/global/globalcopy.jsp",
            // the pages of the import clipping wizard
            "_common/lvl5/wizards/importclipping/importclipping_file.jsp",
            "_common/lvl5/wizards/importclipping/importclipping_upload.jsp",
            "_common/lvl5/wizards/importclipping/importclipping_import.jsp",
            // the include that opens the common header of an equipment's or device's page, the
            // style sheet of its details popups and the icons of the discovery and download states
            "_common/lvl5/includes/commonheader.jsp",
            "_common/lvl5/includes/properties_controlstyles_css.jsp",
            "_common/lvl5/graphics/main/blank.gif", "_common/lvl5/graphics/icons/check.gif",
            "_common/lvl5/graphics/icons/download/download.png", "_common/lvl5/graphics/icons/download/download_dis.png",
            "_common/lvl5/graphics/icons/download/failure.png", "_common/lvl5/graphics/icons/download/failure_dis.png",
            "_common/lvl5/graphics/icons/download/onhold.png", "_common/lvl5/graphics/icons/download/onhold_dis.png",
            "_common/lvl5/graphics/icons/download/pending.png", "_common/lvl5/graphics/icons/download/pending_dis.png",
            "_common/lvl5/graphics/icons/download/upload.png",
            // the pages the code sends to (library upload, system update, protocol mapping, time lapse,
            // system options) and those of discovery, an equipment and its views at a location
            "_common/lvl5/config/update_library.jsp", "_common/lvl5/config/update_details.jsp",
            "_common/lvl5/config/update_response.jsp", "_common/lvl5/properties/protocol_mapping.jsp",
            "_common/lvl5/util/timelapse_no_page.jsp", "_common/lvl5/setup/options/navtableframe_options.jsp",
            "_common/lvl5/discovery/bacnetdiscovery.jsp", "_common/lvl5/discovery/bacnetdevicesettings.jsp",
            "_common/lvl5/equipment.jsp", "_common/lvl5/tools/assignviews.jsp",
    };

    /** Files of the web UI below the base directory (not the webroot), put there at every start. */
    private static final String[] WEB_UI_BASE_FILES = {
            "resources/xmlfiles/tools/eqexport_netio.xml",
            "xmlfiles/xsl/ui-independent/messages/treeJson.xsl",
    };

    /**
     * How a shutdown asked through {@link #shutdown(ExitCode)} ends the server. The process ends
     * with the code's status; SHUTDOWN_AND_RESTART starts the server again in the same process
     * instead (see main).
     */
    public enum ExitCode {
        /** Stop the server and end the process now. */
        SHUTDOWN_NORMAL_NOW(0),
        /** Stop the server and start it again. */
        SHUTDOWN_AND_RESTART(3);

        private final int status;

        ExitCode(int status) {
            this.status = status;
        }

        /** The process's exit status for this code. */
        public int getStatus() {
            return status;
        }
    }

    private static TomcatServer webServer;
    private static CountDownLatch running;
    private static ExitCode exitCode;
    private static boolean designMode;
    /** The copy of the data directory a read-only core runs on; null otherwise. */
    private static File readOnlyData;
    /** The system name in use before a unit test's start named its own (restored at the stop). */
    private static String formerSystem;
    private static boolean systemNamed;

    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(CoreApp::stop, "CoreApp shutdown"));
        System.exit(run().getStatus());
    }

    /**
     * Starts the server and waits until it is shut down; a shutdown asking for a restart starts
     * it again.
     * @return how the server was shut down at last
     */
    static ExitCode run() throws Exception {
        while (true) {
            CountDownLatch latch;
            synchronized (CoreApp.class) {
                start();
                latch = running;
            }
            latch.await();
            ExitCode code;
            synchronized (CoreApp.class) {
                code = exitCode != null ? exitCode : ExitCode.SHUTDOWN_NORMAL_NOW;
            }
            if (code != ExitCode.SHUTDOWN_AND_RESTART)
                return code;
            System.out.println(CoreProduct.getDistName() + " restarting");
        }
    }

    /**
     * Stops the web server and the core, and tells the waiting main how to go on (end the process
     * or start again). Does nothing when they are not running.
     */
    public static synchronized void shutdown(ExitCode code) {
        if (webServer == null)
            return;
        exitCode = code;
        stop();
    }

    /**
     * Whether the server runs in design mode (set by the system property callazo.green.designmode
     * at the start): changes to the database's structure are allowed and the registration reminder
     * is not shown.
     */
    public static synchronized boolean isInDesignMode() {
        return designMode;
    }

    /** The manager of the services the core runs (its connections' services among them). */
    public static com.callazo.green.serviceframework.ServiceManager getServiceManager() {
        return com.callazo.green.serviceframework.ServiceManager.getInstance();
    }

    /**
     * Starts the core and the web server.
     * @return the running web server
     */
    public static synchronized TomcatServer start() throws Exception {
        return start(Boolean.getBoolean(DESIGN_MODE_PROPERTY), false);
    }

    /**
     * Sets up the product for a tool that runs without the server (such as a builder of test
     * systems): its directories.
     */
    public static void initCJProduct() {
        CJProductDirectories.createDirectories();
    }

    /**
     * Starts the core and the web server for a test run on the named system (the directory below
     * the webroot). A read-only core runs on a copy of the data directory, so the tests' changes
     * are thrown away at the stop.
     * @return the running web server
     */
    public static synchronized TomcatServer startForUnitTest(boolean designMode, boolean readOnly, String system) throws Exception {
        if (webServer != null)
            throw new IllegalStateException("Already started");
        formerSystem = System.getProperty(CoreProduct.SYSTEM_NAME_PROPERTY);
        systemNamed = true;
        System.setProperty(CoreProduct.SYSTEM_NAME_PROPERTY, system);
        try {
            return start(designMode, readOnly);
        } catch (Exception e) {
            restoreSystem();
            throw e;
        }
    }

    private static void restoreSystem() {
        if (!systemNamed)
            return;
        if (formerSystem == null)
            System.clearProperty(CoreProduct.SYSTEM_NAME_PROPERTY);
        else
            System.setProperty(CoreProduct.SYSTEM_NAME_PROPERTY, formerSystem);
        systemNamed = false;
        formerSystem = null;
    }

    private static TomcatServer start(boolean design, boolean readOnly) throws Exception {
        if (webServer != null)
            throw new IllegalStateException("Already started");
        File base = CJProductDirectories.getBaseDir();
        File workingDir = new File(System.getProperty("user.dir"));
        if (!base.getCanonicalFile().equals(workingDir.getCanonicalFile()))
            throw new IllegalStateException("The base directory " + base + " must be the working directory " + workingDir
                    + ": start the server in " + base);

        exitCode = null;
        designMode = design;

        // product directories and the shipped web server files
        CJProductDirectories.createDirectories();
        makeDir(CoreProduct.getSystemDir());
        makeDir(ExtensionManager.addOnsDir);
        makeDir(ExtensionManager.builtInsDir);
        WebserverFiles.install(base);
        installWebUI(base);

        // the core
        File dataDir = CJProductDirectories.getDataDir();
        if (readOnly) {
            readOnlyData = Files.createTempDirectory("core-readonly-").toFile();
            try {
                copyTree(dataDir, readOnlyData);
            } catch (IOException | RuntimeException e) {
                dropReadOnlyData();
                throw e;
            }
            dataDir = readOnlyData;
        }
        TomcatServer server = null;
        try {
            CoreDatabaseServer.start(dataDir);
            if (!Operator.hasOperators())
                createFirstOperator();
            // the field network connection the settings describe
            ConnectionStarter.startConnections();
            // the event actions (acknowledge, force, delete) of the alarm pages
            com.callazo.green.core.event.EventRequestProcessor.startService();

            // the web server
            WebserverSettingsManager settings = new WebserverSettingsManager();
            settings.loadConfig();
            if (applySettingOverrides(settings))
                settings.writeConfig();
            if (settings.getSSLMode() != SSLMode.off)
                WebserverFiles.ensureKeystore(WebserverFiles.getKeystoreFile(base), settings.getPasswordString());

            server = TomcatServerSingleton.init(settings, WebserverFiles.getWebAppsDir(base),
                    ExtensionManager.addOnsDir, CoreProduct.getSystemDir(), true, false);
            server.start();
            // the web UI's logins (and the add-ons' web authentication): the active operator provider
            WebOperatorAuthenticator.initialize();
            // the command line: telnet logins on the setting telnet.port
            Telnetd.createTelnetd();
            webServer = server;
            running = new CountDownLatch(1);
            System.out.println(CoreProduct.getDistName() + " started in " + base + ", web server on "
                    + (settings.getAddressString().isEmpty() ? "all addresses" : settings.getAddressString())
                    + (settings.getSSLMode() != SSLMode.on ? ", http port " + settings.getPortNumber() : "")
                    + (settings.getSSLMode() != SSLMode.off ? ", https port " + settings.getSSLPortNumber() : ""));
            return server;
        } catch (Exception e) {
            if (server != null) {
                try {
                    server.stop();
                } catch (Exception x) {
                    System.err.println("Error stopping the web server: " + x);
                }
            }
            Telnetd.stopTelnetd();
            ConnectionStarter.stopConnections();
            CoreDatabaseServer.stop();
            dropReadOnlyData();
            throw e;
        }
    }

    /** Stops the web server and the core; does nothing when they are not running. */
    public static synchronized void stop() {
        if (webServer == null)
            return;
        try {
            webServer.stop();
        } catch (Exception e) {
            System.err.println("Error stopping the web server: " + e);
        }
        webServer = null;
        Telnetd.stopTelnetd();
        ConnectionStarter.stopConnections();
        CoreDatabaseServer.stop();
        dropReadOnlyData();
        restoreSystem();
        running.countDown();
        running = null;
    }

    private static void dropReadOnlyData() {
        if (readOnlyData == null)
            return;
        try {
            CJFileUtils.delete(readOnlyData);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot delete " + readOnlyData + ": " + e);
        }
        readOnlyData = null;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (!from.isDirectory())
            return;
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(from.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
                java.nio.file.Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The setting given as a system property; null when it is not given or empty. */
    private static String override(String name) {
        String value = System.getProperty(SETTING_PREFIX + name);
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private static boolean applySettingOverrides(WebserverSettingsManager settings) {
        boolean changed = false;
        // an empty address is a setting of its own: all addresses
        String address = System.getProperty(SETTING_PREFIX + "address");
        if (address != null) {
            settings.setAddressString(address);
            changed = true;
        }
        String port = override("port");
        if (port != null) {
            settings.setPortNumber(Integer.parseInt(port.trim()));
            changed = true;
        }
        String sslPort = override("sslport");
        if (sslPort != null) {
            settings.setSSLPortNumber(Integer.parseInt(sslPort.trim()));
            changed = true;
        }
        String sslMode = override("sslmode");
        if (sslMode != null) {
            settings.setSSLMode(SSLMode.valueOf(sslMode.trim()));
            changed = true;
        }
        return changed;
    }

    /** A new installation gets one operator holding every privilege, with a random password. */
    private static void createFirstOperator() throws IOException {
        final String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        char[] password = new char[16];
        for (int i = 0; i < password.length; i++)
            password[i] = letters.charAt(random.nextInt(letters.length()));
        Operator.addOperator(FIRST_OPERATOR, "Administrator", password, "*");
        System.out.println("Created operator \"" + FIRST_OPERATOR + "\" with password " + new String(password)
                + " (change it or add operators in " + new File(CJProductDirectories.getDataDir(), "operators.properties") + ")");
    }

    /**
     * Puts the web UI into the root web application: the pages of the login path (WEB_UI_PAGES)
     * replace earlier copies, and its web.xml replaces the one the web server
     * ships, or one an earlier start installed, as long as that one is unchanged (a changed
     * web.xml is kept). The digest of the installed file is kept beside it to tell.
     */
    private static void installWebUI(File base) throws IOException {
        for (String page : WEB_UI_PAGES) {
            File file = new File(base, "webroot/" + page);
            try (InputStream in = CoreApp.class.getResourceAsStream("/com/callazo/green/web/files/webroot/" + page)) {
                if (in == null)
                    throw new IOException("Missing resource webroot/" + page);
                byte[] content = in.readAllBytes();
                if (!file.isFile() || !Arrays.equals(content, Files.readAllBytes(file.toPath()))) {
                    makeDir(file.getParentFile());
                    Files.write(file.toPath(), content);
                }
            }
        }
        for (String path : WEB_UI_BASE_FILES) {
            try (InputStream in = CoreApp.class.getResourceAsStream("/com/callazo/green/web/files/" + path)) {
                if (in == null)
                    throw new IOException("Missing resource " + path);
                File file = new File(base, path);
                makeDir(file.getParentFile());
                Files.write(file.toPath(), in.readAllBytes());
            }
        }
        File webXml = new File(base, ROOT_WEB_XML);
        File installedDigest = new File(webXml.getParentFile(), ".web.xml.installed");
        byte[] webUI;
        try (InputStream in = CoreApp.class.getResourceAsStream("/com/callazo/green/web/files/" + ROOT_WEB_XML)) {
            if (in == null)
                throw new IOException("Missing resource " + ROOT_WEB_XML);
            webUI = in.readAllBytes();
        }
        boolean replace = !webXml.exists();
        if (!replace) {
            byte[] current = Files.readAllBytes(webXml.toPath());
            if (Arrays.equals(current, webUI))
                return;
            try (InputStream in = WebserverFiles.class.getResourceAsStream("/com/callazo/green/webserver/files/" + ROOT_WEB_XML)) {
                replace = in != null && Arrays.equals(current, in.readAllBytes());
            }
            if (!replace && installedDigest.isFile())
                replace = Files.readString(installedDigest.toPath()).trim().equals(digest(current));
        }
        if (replace) {
            makeDir(webXml.getParentFile());
            Files.write(webXml.toPath(), webUI);
            Files.writeString(installedDigest.toPath(), digest(webUI));
        }
    }

    private static String digest(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void makeDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
    }
}
