package com.callazo.green.core.main;

import com.callazo.green.addonsupport.web.auth.AuthenticationManager;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebserverSettingsManager;
import com.callazo.green.webserver.impl.WebserverFiles;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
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
 * (off, on, both).
 */
public class CoreApp {
    private static final String SETTING_PREFIX = "callazo.green.";
    private static final String FIRST_OPERATOR = "administrator";

    private static TomcatServer webServer;
    private static CountDownLatch running;

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(CoreApp::stop, "CoreApp shutdown"));
        CountDownLatch latch;
        synchronized (CoreApp.class) {
            latch = running;
        }
        if (latch != null)
            latch.await();
    }

    /**
     * Starts the core and the web server.
     * @return the running web server
     */
    public static synchronized TomcatServer start() throws Exception {
        if (webServer != null)
            throw new IllegalStateException("Already started");
        File base = CJProductDirectories.getBaseDir();
        File workingDir = new File(System.getProperty("user.dir"));
        if (!base.getCanonicalFile().equals(workingDir.getCanonicalFile()))
            throw new IllegalStateException("The base directory " + base + " must be the working directory " + workingDir
                    + ": start the server in " + base);

        // product directories and the shipped web server files
        CJProductDirectories.createDirectories();
        makeDir(CoreProduct.getSystemDir());
        makeDir(ExtensionManager.addOnsDir);
        makeDir(ExtensionManager.builtInsDir);
        WebserverFiles.install(base);

        // the core
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        try {
            if (!Operator.hasOperators())
                createFirstOperator();

            // the web server
            WebserverSettingsManager settings = new WebserverSettingsManager();
            settings.loadConfig();
            if (applySettingOverrides(settings))
                settings.writeConfig();
            if (settings.getSSLMode() != SSLMode.off)
                WebserverFiles.ensureKeystore(WebserverFiles.getKeystoreFile(base), settings.getPasswordString());

            TomcatServer server = TomcatServerSingleton.init(settings, WebserverFiles.getWebAppsDir(base),
                    ExtensionManager.addOnsDir, CoreProduct.getSystemDir(), true, false);
            server.start();
            // add-on web authentication: the active provider, as the web UI's startup sets it
            AuthenticationManager.initialize(new BasicCoreOperatorProvider.WebProvider());
            webServer = server;
            running = new CountDownLatch(1);
            System.out.println(CoreProduct.getDistName() + " started in " + base + ", web server on "
                    + (settings.getAddressString().isEmpty() ? "all addresses" : settings.getAddressString())
                    + (settings.getSSLMode() != SSLMode.on ? ", http port " + settings.getPortNumber() : "")
                    + (settings.getSSLMode() != SSLMode.off ? ", https port " + settings.getSSLPortNumber() : ""));
            return server;
        } catch (Exception e) {
            CoreDatabaseServer.stop();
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
        CoreDatabaseServer.stop();
        running.countDown();
        running = null;
    }

    private static boolean applySettingOverrides(WebserverSettingsManager settings) {
        boolean changed = false;
        String address = System.getProperty(SETTING_PREFIX + "address");
        if (address != null) {
            settings.setAddressString(address);
            changed = true;
        }
        String port = System.getProperty(SETTING_PREFIX + "port");
        if (port != null) {
            settings.setPortNumber(Integer.parseInt(port.trim()));
            changed = true;
        }
        String sslPort = System.getProperty(SETTING_PREFIX + "sslport");
        if (sslPort != null) {
            settings.setSSLPortNumber(Integer.parseInt(sslPort.trim()));
            changed = true;
        }
        String sslMode = System.getProperty(SETTING_PREFIX + "sslmode");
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

    private static void makeDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
    }
}
