/*
 * Starts the whole server in three configurations and checks what each start leaves running or
 * refuses. The first test starts the server on a chosen loopback port and checks the index page,
 * the root web app, the operator provider, the telnet login prompt and the port written into
 * server.xml. It then stops the server and expects a new connection to be refused. The second test
 * starts the server with both HTTP and HTTPS and reaches the HTTPS port through a client that
 * accepts the self-signed certificate. The third test expects the start to throw when the base
 * directory is not the working directory.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.WebApp;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CoreAppTest {
    @Test
    void startsServesTheRootWebappAndStops() throws Exception {
        int port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        // The start reads its address and port from these system properties.
        System.setProperty("callazo.green.port", String.valueOf(port));
        TomcatServer server = CoreApp.start();
        Http http = new Http(port);
        try {
            // the web UI's first-time setup, or its login page once the setup is done
            HttpResponse<String> index = http.get("/~index");
            assertEquals(200, index.statusCode());
            // Either page counts as a pass, because the setup may already be done by an earlier
            // start on the same data.
            assertTrue(index.body().contains("/_common/lvl5/startup_form.jsp") || index.body().contains("CJMaker.makeString"), index.body());
            WebApp root = server.getInternalWebApps().stream().filter(w -> w.getName().equals("root")).findFirst().orElseThrow();
            assertEquals(WebApp.State.RUNNING, root.getState());
            // the start set the web UI's operator provider (also the add-ons' web authentication)
            assertTrue(com.callazo.green.addonsupport.web.auth.Authentication.getActiveProvider() instanceof com.callazo.green.web.auth.WebUIOperatorProvider);
            // the command line answers telnet logins
            assertTrue(com.callazo.green.core.process.executable.Telnetd.isTelnetAvailable());
            // The telnet daemon may still be starting, so connecting is retried for up to 10 s.
            try (java.net.Socket telnet = connectWithin(Integer.getInteger("telnet.port"), 10000)) {
                telnet.setSoTimeout(10000);
                java.io.InputStream in = telnet.getInputStream();
                StringBuilder seen = new StringBuilder();
                // Reads one byte at a time, as a char, until the text ends with the prompt or the
                // stream ends; the socket's 10 s read timeout keeps a silent server from blocking
                // the test.
                for (int c; !seen.toString().endsWith("login: ") && (c = in.read()) >= 0; )
                    seen.append((char) c);
                assertTrue(seen.toString().endsWith("login: "), seen.toString());
            }
            // the configured port went into server.xml
            String serverXml = Files.readString(new File("webserver/conf/server.xml").toPath());
            assertTrue(serverXml.contains("port=\"" + port + "\""), serverXml);
        } finally {
            CoreApp.stop();
        }
        // a new connection is refused once stopped
        assertThrows(ConnectException.class, () -> new Http(port).get("/~index"));
    }

    private static java.net.Socket connectWithin(int port, long millis) throws Exception {
        // Retries every 100 ms while the connection is refused; the first refusal after the
        // deadline is rethrown. With 10000 ms that allows about 100 attempts.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                return new java.net.Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void servesHttpsWithAKeystoreMadeAtTheStart() throws Exception {
        int port = Http.freePort();
        int sslPort = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        System.setProperty("callazo.green.sslport", String.valueOf(sslPort));
        // Mode "both" serves HTTP and HTTPS together, and the test checks both ports for a 200.
        System.setProperty("callazo.green.sslmode", "both");
        try {
            CoreApp.start();
            assertTrue(new File("webserver/conf/keystore.jks").exists());
            // the test trusts the server's new self-signed certificate
            SSLContext trustAll = SSLContext.getInstance("TLS");
            // Empty check methods accept any certificate chain, so the handshake succeeds against
            // the certificate that the start created.
            trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            HttpClient https = HttpClient.newBuilder().sslContext(trustAll).build();
            HttpResponse<String> secure = https.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + sslPort + "/~index"))
                    .header("User-Agent", Http.BROWSER).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, secure.statusCode());
            assertEquals(200, new Http(port).get("/~index").statusCode());
        } finally {
            CoreApp.stop();
            // The mode is set back to "off" rather than cleared, so later starts in the same JVM
            // do not serve HTTPS.
            System.setProperty("callazo.green.sslmode", "off");
        }
    }

    @Test
    void refusesABaseDirectoryOtherThanTheWorkingDirectory() {
        // The absolute path of "elsewhere" lies under the working directory but is not the working
        // directory itself, so the start must throw IllegalStateException.
        System.setProperty("callazo.green.basedir", new File("elsewhere").getAbsolutePath());
        try {
            assertThrows(IllegalStateException.class, CoreApp::start);
        } finally {
            System.clearProperty("callazo.green.basedir");
        }
    }
}
