/*
 * Tests add-ons and built-ins on a server that CoreApp starts once for the whole class. Before the
 * start, add-on files an earlier run left are deleted and a built-in directory "demo" is laid out.
 * Each test builds its archive with Archives, hands it to the TomcatServer singleton, and checks
 * the result in two ways: through the server's lists (scanForAddOns, getAddOns, getBuiltins) and
 * over HTTP with Http. The port and server are static and shared by all tests, so each test
 * deploys under its own name (hello, plain, bare, metered) and the tests do not depend on one
 * another's order.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.BuiltIn;
import com.callazo.green.webserver.Servlet;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Add-ons and built-ins of the web server started by CoreApp. */
class AddOnTest {
    /**
     * The free port chosen before the start; every Http client of the tests talks to it.
     */
    private static int port;
    /**
     * The server CoreApp.start set up; all deploying, enabling and listing goes through it.
     */
    private static TomcatServer server;

    @BeforeAll
    static void start() throws Exception {
        // add-ons a former run left behind would start with the server
        for (String left : new String[]{"webserver/webapps/hello.war", "addons/plain.addon", "addons/metered.addon", "addons/bare.addon"})
            Files.deleteIfExists(new File(CJProductDirectories.getBaseDir(), left).toPath());
        // A built-in must be in place when the server starts; a directory is never authorized.
        File builtin = new File(ExtensionManager.builtInsDir, "demo");
        // mkdirs makes both "demo" and "demo/webapp"; the built-in gets the same layout as an
        // add-on file: a descriptor at its root and its pages under webapp.
        new File(builtin, "webapp").mkdirs();
        // A null licence id leaves out the license-id element, so the check for this built-in is
        // the authorization, not a licence.
        Files.writeString(new File(builtin, "extension.xml").toPath(), Archives.descriptor("Demo", null));
        Files.writeString(new File(builtin, "webapp/index.html").toPath(), "demo");

        port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        CoreApp.start();
        server = TomcatServerSingleton.get();
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /**
     * Returns the first add-on with that name, or null; the remove test relies on the null once
     * the add-on is gone.
     */
    private static AddOn find(Set<AddOn> addOns, String name) {
        return addOns.stream().filter(a -> a.getName().equals(name)).findFirst().orElse(null);
    }

    @Test
    void aWarAddOnIsScannedDeployedDisabledEnabledAndRemoved() throws Exception {
        Http http = new Http(port);
        // The WAR goes straight into the server's webapps directory with a web.xml, a static page
        // and a JSP that prints its context path, so the JSP's answer shows which context the file
        // name gave.
        File war = Archives.zip(new File(server.getWebAppsDir(), "hello.war"),
                "WEB-INF/web.xml", Archives.WEB_XML,
                "index.html", "Hello add-on",
                "hello.jsp", "<%= \"hello from \" + application.getContextPath() %>");

        // Placed there but not yet deployed, the WAR is found by a scan and reported as disabled.
        assertEquals(WebApp.State.DISABLED, find(server.scanForAddOns(), "hello").getState());

        // Deploying starts it at /hello, after the file name without ".war", and records it as
        // enabled in the web server settings.
        server.deployAddOn(war);
        assertEquals("Hello add-on", http.get("/hello/index.html").body());
        assertEquals("hello from /hello", http.get("/hello/hello.jsp").body().trim());
        AddOn running = find(server.getAddOns(), "hello");
        assertEquals(WebApp.State.RUNNING, running.getState());
        assertEquals("/hello", running.getContextPath());
        assertTrue(server.getWebserverSettingsManager().getEnabledAddons().contains("hello"));

        // web-app status
        assertEquals(1, running.getActiveSessions());
        Servlet jsp = running.getServlets().stream().filter(s -> s.getName().equals("jsp")).findFirst().orElseThrow();
        assertEquals(1, jsp.getRequestCount());
        assertNotNull(running.getClassLoader());

        // Disabling stops serving (404) and drops it from the enabled list, but the file stays, so
        // a new scan still finds it, as disabled.
        server.disableAddOn(running);
        assertEquals(404, http.get("/hello/index.html").statusCode());
        AddOn disabled = find(server.scanForAddOns(), "hello");
        assertEquals(WebApp.State.DISABLED, disabled.getState());
        assertFalse(server.getWebserverSettingsManager().getEnabledAddons().contains("hello"));

        // Enabling takes the AddOn object the scan returned, not the running one from before.
        server.enableAddOn(disabled);
        assertEquals("Hello add-on", http.get("/hello/index.html").body());

        // With true, removal also deletes the WAR file, so neither serving nor a new scan finds it
        // again.
        server.removeAddOn(find(server.getAddOns(), "hello"), true);
        assertFalse(war.exists());
        assertEquals(404, http.get("/hello/index.html").statusCode());
        assertEquals(null, find(server.scanForAddOns(), "hello"));
    }

    /**
     * Display name and vendor come from the descriptor; only the archive's webapp directory is
     * served, so extension.xml at the root answers 404.
     */
    @Test
    void anAddOnFileServesOnlyItsWebappDirectory() throws Exception {
        Http http = new Http(port);
        File addOn = Archives.zip(new File(ExtensionManager.addOnsDir, "plain.addon"),
                "extension.xml", Archives.descriptor("Plain", null),
                "webapp/index.html", "plain add-on");
        server.deployAddOn(addOn);
        AddOn plain = find(server.getAddOns(), "plain");
        assertEquals(WebApp.State.RUNNING, plain.getState());
        assertEquals("Plain", plain.getDisplayName());
        assertEquals("Test vendor", plain.getVendor());
        assertEquals("plain add-on", http.get("/plain/index.html").body());
        assertEquals(404, http.get("/plain/extension.xml").statusCode());
    }

    /**
     * Without a webapp directory there is no web application to start: the add-on is listed in
     * STARTUP_ERROR, and even its root index.html is not served.
     */
    @Test
    void anAddOnFileWithoutWebappDirectoryIsNotStarted() throws Exception {
        File addOn = Archives.zip(new File(ExtensionManager.addOnsDir, "bare.addon"),
                "extension.xml", Archives.descriptor("Bare", null), "index.html", "bare");
        server.deployAddOn(addOn);
        // it has no web application: not running, and nothing of it served
        assertEquals(WebApp.State.STARTUP_ERROR, find(server.getAddOns(), "bare").getState());
        assertEquals(404, new Http(port).get("/bare/index.html").statusCode());
    }

    /**
     * The licence id "metered" in the descriptor asks for an authorization the test never gives,
     * so the add-on is listed but not started, with that reason.
     */
    @Test
    void anAddOnNeedingALicenceIsNotStartedWithoutAuthorization() throws Exception {
        File addOn = Archives.zip(new File(ExtensionManager.addOnsDir, "metered.addon"),
                "extension.xml", Archives.descriptor("Metered", "metered"),
                "webapp/index.html", "metered add-on");
        server.deployAddOn(addOn);
        AddOn metered = find(server.getAddOns(), "metered");
        assertEquals(WebApp.State.STARTUP_ERROR, metered.getState());
        assertEquals("Not authorized to use license metered", metered.getStartupErrorMessage());
        assertEquals(404, new Http(port).get("/metered/index.html").statusCode());
    }

    @Test
    void aBuiltInWithoutAuthorizationIsListedButNotStarted() throws Exception {
        // The built-in found at the start is listed under its directory name; it is not served at
        // /_demo, the context tried for it.
        BuiltIn demo = server.getBuiltins().stream().filter(b -> b.getName().equals("demo")).findFirst().orElseThrow();
        assertEquals(WebApp.State.STARTUP_ERROR, demo.getState());
        assertEquals("Not authorized", demo.getStartupErrorMessage());
        assertEquals(404, new Http(port).get("/_demo/index.html").statusCode());
    }
}
