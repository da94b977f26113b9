/*
 * Runs applets in AppletHost with a page window that records each script the applet evaluates and
 * counts calls to the page function testAppletCallToJs. One test checks the applet's labels and
 * its single page call. Two tests check a server check: once against a ServerTestServer that
 * records the forms it receives, and once against a port nothing listens on.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Label;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.callazo.stubs.applethost.AppletHost;
import com.callazo.stubs.applethost.PageWindow;
import com.callazo.stubs.applethost.ServerTestServer;

class AppletTest {
    /**
     * JUnit makes a new instance for each test, so each test's count starts at zero.
     */
    private final AtomicInteger pageCalls = new AtomicInteger();
    private final PageWindow window = new PageWindow().define("testAppletCallToJs", args -> {
        pageCalls.incrementAndGet();
        return null;
    });

    private AppletHost run(Applet applet, int port, Map<String, String> params) throws Exception {
        AppletHost host = new AppletHost(new URL("http://127.0.0.1:" + port + "/app/applets/"), params, window);
        // start runs init and start before returning, so callers can assert on the applet at once.
        host.start(applet);
        return host;
    }

    @Test
    void appletShowsLabelsAndCallsThePage() throws Exception {
        TestApplet applet = new TestApplet();
        AppletHost host = run(applet, 8181, Map.of());
        try {
            List<String> texts = new ArrayList<>();
            // Every child must be showing and be a Label, or the cast fails the test.
            for (Component c : applet.getComponents()) {
                assertTrue(c.isShowing());
                texts.add(((Label) c).getText());
            }
            assertEquals(2, texts.size());
            assertEquals("  Java Applets are enabled.  ", texts.get(0));
            assertTrue(texts.get(1).startsWith(" Java Version: " + System.getProperty("java.version") + " from "));
            // Exactly one script was evaluated, and it reached the defined function once.
            assertEquals(List.of("testAppletCallToJs()"), window.evaluated());
            assertEquals(1, pageCalls.get());
        } finally {
            host.stop();
        }
    }

    @Test
    void serverCheckPassesWhenTheServerAnswers() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back.
        ServerTestServer server = new ServerTestServer(0);
        TestServerApplet applet = new TestServerApplet();
        AppletHost host = null;
        try {
            host = run(applet, server.getPort(), Map.of("wbs", "w42"));
            assertFalse(applet.getInternalServerCheckFailed());
            // The one form holds the wbs parameter given to the host plus a gzip field set to
            // true.
            assertEquals(List.of(Map.of("wbs", "w42", "gzip", "true")), server.forms());
            assertEquals(1, pageCalls.get());
        } finally {
            if (host != null) host.stop();
            server.stop();
        }
    }

    @Test
    void serverCheckFailsWhenNoServerAnswers() throws Exception {
        int port;
        // Closing the socket at the end of the block frees the port, so nothing listens there when
        // the applet tries it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        TestServerApplet applet = new TestServerApplet();
        AppletHost host = run(applet, port, Map.of("wbs", "w42"));
        try {
            assertTrue(applet.getInternalServerCheckFailed());
        } finally {
            host.stop();
        }
    }
}
