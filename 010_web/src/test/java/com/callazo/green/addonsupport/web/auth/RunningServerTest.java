/*
 * Starts the web server once for the class with a fresh add-ons directory, the core database, a
 * known test operator and a settings file enabling no add-on, then drives AuthenticationManager
 * against it. The first test enables a directory add-on whose provider class is compiled at run
 * time, checks that it runs and is saved in the settings, activates it for logins and disables it
 * again. The second shows that an archive add-on changed after its activation falls back to the
 * default provider until it is activated again. Both tests share the static server and disable
 * their add-on before ending.
 */
package com.callazo.green.addonsupport.web.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebApp;
import com.callazo.green.webserver.WebserverSettingsManager;
import com.callazo.green.webserver.impl.WebserverFiles;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A provider add-on enabled, activated and disabled in the running web server, started the way
 * the server's start does it. Runs in a JVM of its own (the server is a global).
 */
class RunningServerTest {
    /**
     * Name of the class both tests compile and pack into add-ons; the assertions compare the
     * active provider's class name with it, because the class comes from the add-on's own loader
     * and is not visible to this test's code.
     */
    private static final String PROVIDER_CLASS = "com.example.sso.SsoProvider";
    /**
     * Set once in startServer and used by the tests and helpers; stays null if startup fails
     * before init, which stopServer checks.
     */
    private static TomcatServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Runs first so add-ons and an activation file left by an earlier run are gone before the
        // server scans its directories.
        TestFiles.reset();
        File base = CJProductDirectories.getBaseDir();
        CJProductDirectories.createDirectories();
        Files.createDirectories(CoreProduct.getSystemDir().toPath());
        Files.createDirectories(ExtensionManager.builtInsDir.toPath());
        WebserverFiles.install(base);
        // The database must be running before the operator checks and the server start that
        // follow.
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        // Adds the test login only when it is missing, so a database kept from an earlier run gets
        // no duplicate; hasAlice reads any lookup failure as absent.
        if (!Operator.hasOperators() || !hasAlice())
            Operator.addOperator("alice", "Alice", "correct horse".toCharArray(), "*");

        // The config is written to disk before init, so the server starts on loopback, on a port
        // no one listens on, with no add-on enabled, and the test can later reload it from disk.
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        settings.setAddressString("127.0.0.1");
        settings.setPortNumber(freePort());
        settings.setEnabledAddons(List.of());
        settings.writeConfig();
        server = TomcatServerSingleton.init(settings, WebserverFiles.getWebAppsDir(base), ExtensionManager.addOnsDir,
                CoreProduct.getSystemDir(), false, false);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Null when startup failed before init; the database is still stopped after the server.
        if (server != null)
            server.stop();
        CoreDatabaseServer.stop();
    }

    @Test
    void enablesActivatesAndDisablesAProviderAddOn() throws Exception {
        // The descriptor names the provider class, and the class file is compiled straight into
        // the add-on's WEB-INF/classes so the add-on's web application can load it.
        File addOn = TestFiles.directoryAddOn("sso", TestFiles.descriptor("Single sign-on", PROVIDER_CLASS));
        compileProvider(new File(addOn, "webapp/WEB-INF/classes"));
        WebOperatorProvider defaultProvider = new BasicCoreOperatorProvider.WebProvider();
        // The default provider given here is what Authentication falls back to when no add-on
        // provider can be used.
        AuthenticationManager.initialize(defaultProvider);
        AuthenticationManager manager = new AuthenticationManager();
        Extension sso = provider(manager, "sso");
        // A new add-on starts disabled because the settings enable no add-on.
        assertFalse(manager.isEnabled(sso));

        // Enabling both starts the add-on's web application and records its name in the server's
        // settings.
        manager.setEnabled(sso, true);
        assertTrue(manager.isEnabled(sso));
        assertEquals(WebApp.State.RUNNING, runningAddOn("sso").orElseThrow().getState());
        assertTrue(server.getWebserverSettingsManager().getEnabledAddons().contains("sso"));

        // activated, the add-on's own provider class (from its class loader) validates logins
        manager.activateProvider(sso);
        WebOperatorProvider active = Authentication.getActiveProvider();
        assertEquals(PROVIDER_CLASS, active.getClass().getName());
        assertNotSame(getClass().getClassLoader(), active.getClass().getClassLoader());
        assertFalse(Authentication.isDefault());
        assertEquals("Single sign-on", Authentication.getActiveProviderName());
        // The compiled class adds nothing to BasicCoreOperatorProvider.WebProvider, so it
        // validates against the core operator added in startServer.
        assertEquals("alice", active.validate("alice", "correct horse".toCharArray(), "127.0.0.1").getLoginName());

        // the start-up reads the activation back
        AuthenticationManager.initialize(defaultProvider);
        assertEquals(PROVIDER_CLASS, Authentication.getActiveProvider().getClass().getName());

        // A second WebserverSettingsManager reloads the file, proving that disabling removed the
        // name on disk and not only in memory.
        manager.setEnabled(sso, false);
        assertFalse(manager.isEnabled(sso));
        assertFalse(runningAddOn("sso").isPresent());
        WebserverSettingsManager saved = new WebserverSettingsManager();
        saved.loadConfig();
        assertFalse(saved.getEnabledAddons().contains("sso"));
    }

    @Test
    void anAddOnFileChangedSinceItsActivationIsNotUsed() throws Exception {
        // Compiled outside the add-ons directory, then packed into the archive as a
        // WEB-INF/classes entry.
        File classes = new File(CJProductDirectories.getBaseDir(), "provider-classes");
        compileProvider(classes);
        File file = TestFiles.archiveAddOn("changed", TestFiles.descriptor("Changed", PROVIDER_CLASS),
                new File(classes, PROVIDER_CLASS.replace('.', '/') + ".class"), "webapp/WEB-INF/classes/" + PROVIDER_CLASS.replace('.', '/') + ".class");
        WebOperatorProvider defaultProvider = new BasicCoreOperatorProvider.WebProvider();
        AuthenticationManager.initialize(defaultProvider);
        AuthenticationManager manager = new AuthenticationManager();
        Extension changed = provider(manager, "changed");
        manager.setEnabled(changed, true);
        manager.activateProvider(changed);
        // Appending bytes changes the archive after activation, so it no longer matches what
        // activation recorded.
        TestFiles.append(file, "changed");

        assertSame(defaultProvider, Authentication.getActiveProvider());
        assertTrue(Authentication.isDefault());
        // activated again (with the new hash) it is used
        manager.activateProvider(changed);
        assertEquals(PROVIDER_CLASS, Authentication.getActiveProvider().getClass().getName());
        // Disabled so nothing from this test stays running in the shared server.
        manager.setEnabled(changed, false);
    }

    private static Extension provider(AuthenticationManager manager, String name) {
        // Only add-ons that declare a provider are searched; orElseThrow fails the test when the
        // named one is missing.
        return manager.findWebOperatorProviders().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    private static Optional<AddOn> runningAddOn(String name) {
        // Empty when the server holds no add-on of that name, which is how a disabled add-on
        // shows.
        return server.getAddOns().stream().filter(a -> a.getName().equals(name)).findFirst();
    }

    private static boolean hasAlice() {
        // getOperator throws for an unknown login; any exception is taken to mean the operator
        // does not exist.
        try {
            Operator.getOperator("alice");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The add-on's provider: the basic core provider under the add-on's own class name. */
    private static void compileProvider(File classesDir) throws IOException {
        // The source goes under the base directory, apart from the classes directory, so only the
        // class file ends up in the add-on.
        File source = new File(CJProductDirectories.getBaseDir(), "provider-src/com/example/sso/SsoProvider.java");
        Files.createDirectories(source.getParentFile().toPath());
        Files.write(source.toPath(), ("package com.example.sso;\n"
                + "public class SsoProvider extends com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider.WebProvider {}\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(classesDir.toPath());
        // Null on a runtime without a compiler, so the test needs a JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Under Maven Surefire the full test class path is in surefire.test.class.path; otherwise
        // the JVM's own class path is used, so BasicCoreOperatorProvider resolves.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Null streams mean the compiler uses the standard input, output and error; a result of 0
        // means it compiled.
        int result = compiler.run(null, null, null, "-d", classesDir.getPath(), "-cp", classPath, source.getPath());
        assertEquals(0, result);
    }
}
