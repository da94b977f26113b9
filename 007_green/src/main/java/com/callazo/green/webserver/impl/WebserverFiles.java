package com.callazo.green.webserver.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The web server's files below the product's base directory. The shipped files are resources of
 * this module; install copies the defaults file every time (it is the product's) and every other
 * file only where it is missing, so changed files are kept.
 */
public class WebserverFiles {
    private static final String RESOURCE_ROOT = "/com/callazo/green/webserver/files/";
    private static final String DEFAULTS = "webserver/conf/defaults/server_defaults.xml";
    private static final List<String> KEPT_FILES = Arrays.asList(
            "webserver/conf/web.xml",
            "webserver/conf/catalina.policy",
            "webserver/webdav_webinf/web.xml",
            "webroot/WEB-INF/web.xml",
            "webroot/index.jsp",
            "webroot/operator/index.html");

    private WebserverFiles() {
    }

    /** Directory Tomcat takes its web applications from (the host's appBase). */
    public static File getWebAppsDir(File baseDir) {
        return new File(baseDir, "webserver/webapps");
    }

    /** The keystore named by the SSL connector of the shipped server.xml. */
    public static File getKeystoreFile(File baseDir) {
        return new File(baseDir, "webserver/conf/keystore.jks");
    }

    public static void install(File baseDir) throws IOException {
        copy(DEFAULTS, baseDir, true);
        for (String file : KEPT_FILES)
            copy(file, baseDir, false);
        for (String dir : new String[]{"webserver/webapps", "webserver/work", "webserver/logs"}) {
            File directory = new File(baseDir, dir);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Cannot create " + directory);
        }
    }

    private static void copy(String name, File baseDir, boolean replace) throws IOException {
        File target = new File(baseDir, name);
        if (target.exists() && !replace)
            return;
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        try (InputStream in = WebserverFiles.class.getResourceAsStream(RESOURCE_ROOT + name)) {
            if (in == null)
                throw new IOException("Missing resource " + name);
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Makes a keystore with a new self-signed key for the SSL connector (alias "tomcat", for the
     * name "localhost" and the loopback address) unless the file exists. The JDK's keytool does the work.
     */
    public static void ensureKeystore(File keystore, String password) throws IOException {
        if (keystore.exists())
            return;
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        ProcessBuilder builder = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-noprompt",
                "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "JKS",
                "-keystore", keystore.getAbsolutePath(), "-storepass", password, "-keypass", password);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (!process.waitFor(2, TimeUnit.MINUTES) || process.exitValue() != 0 || !keystore.exists())
                throw new IOException("keytool failed: " + new String(output));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while making the keystore", e);
        }
    }
}
