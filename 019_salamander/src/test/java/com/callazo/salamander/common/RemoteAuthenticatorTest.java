/*
 * Runs the remote authenticator against a SOAP service started on a free local port. The test
 * points it there by writing alc/ssl.properties into a temporary directory and making that
 * directory user.dir. Before each test the service starts with one user, and the current user.dir
 * and trust-store properties are saved. After each test the service stops and both properties are
 * restored, since they are JVM-wide and would leak into later tests. The tests cover a granted and
 * a refused login, a wrong service path, reconnecting after that failure, and settings with no
 * certificate location.
 */
package com.callazo.salamander.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.stubs.salamanderauth.SalamanderServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logging in through the SOAP web service, here a stand-in on the loopback address; the service
 * address comes from alc/ssl.properties below the working directory.
 */
class RemoteAuthenticatorTest {

    @TempDir
    Path dir;

    private SalamanderServiceStandIn service;
    private String userDir;
    private String trustStore;

    @BeforeEach
    void startService() throws Exception {
        Properties users = new Properties();
        // The value holds the password, the private authorizations and the public authorizations
        // separated by '|'; the granted login reads them back as "design,download" and "view".
        users.setProperty("engineer", "s3cret|design,download|view");
        service = new SalamanderServiceStandIn(users);
        // Port 0 lets the system pick a free port, which getUrl and getPort then report.
        service.start(0);
        userDir = System.getProperty("user.dir");
        trustStore = System.getProperty("javax.net.ssl.trustStore");
    }

    @AfterEach
    void stopService() {
        service.stop();
        System.setProperty("user.dir", userDir);
        // An unset property has to be cleared, not set, because System.setProperty rejects a null
        // value.
        if (trustStore == null)
            System.clearProperty("javax.net.ssl.trustStore");
        else
            System.setProperty("javax.net.ssl.trustStore", trustStore);
    }

    private void configure(String url) throws Exception {
        // The certificate location names a file in the temporary directory that no test creates.
        configure(url, dir.resolve("none.jks").toString());
    }

    private void configure(String url, String certificate) throws Exception {
        File alc = dir.resolve("alc").toFile();
        alc.mkdirs();
        Properties ssl = new Properties();
        ssl.setProperty("webservice", url);
        // With a null certificate the key is left out entirely, the case that
        // settingsWithoutACertificateLocationStillLogIn checks.
        if (certificate != null)
            ssl.setProperty("certificate_location", certificate);
        try (OutputStream out = new FileOutputStream(new File(alc, "ssl.properties"))) {
            ssl.store(out, null);
        }
        // Set after the file is written, so the authenticator finds alc/ssl.properties below this
        // directory.
        System.setProperty("user.dir", dir.toString());
    }

    @Test
    void userWithRightPasswordGetsItsAuthorizations() throws Exception {
        configure(service.getUrl());
        SalamanderRemoteAuthenticator authenticator = new SalamanderRemoteAuthenticator();

        RemoteAuthentication.Result granted = authenticator.authenticate("engineer", "s3cret", "engineering");
        assertEquals("engineer", granted.userName);
        assertEquals("engineering", granted.authenticationType);
        assertEquals("design,download", granted.privateAuthorization);
        assertEquals("view", granted.publicAuthorization);

        // A wrong password does not throw; it returns a result whose two authorization strings are
        // both empty.
        RemoteAuthentication.Result refused = authenticator.authenticate("engineer", "wrong", "engineering");
        assertEquals("", refused.privateAuthorization);
        assertEquals("", refused.publicAuthorization);
    }

    @Test
    void serviceThatIsNotThereIsReported() throws Exception {
        // Same host and port as the running service but a different path, so only the path is
        // wrong.
        configure("http://127.0.0.1:" + service.getPort() + "/axis/Other.jws");
        Exception e = assertThrows(Exception.class, () -> new SalamanderRemoteAuthenticator().initialize());
        assertTrue(e.getMessage().contains("Unable to create webservice connection"), e.getMessage());
    }

    @Test
    void loginAfterAFailedConnectionConnectsAgain() throws Exception {
        configure("http://127.0.0.1:" + service.getPort() + "/axis/Other.jws");
        SalamanderRemoteAuthenticator authenticator = new SalamanderRemoteAuthenticator();
        // initialize fails here, yet the same instance logs in once the settings are corrected, so
        // the failed connection is not kept.
        assertThrows(Exception.class, authenticator::initialize);

        configure(service.getUrl());
        assertEquals("view", authenticator.authenticate("engineer", "s3cret", "engineering").publicAuthorization);
    }

    @Test
    void settingsWithoutACertificateLocationStillLogIn() throws Exception {
        configure(service.getUrl(), null);
        assertEquals("view", new SalamanderRemoteAuthenticator().authenticate("engineer", "s3cret", "engineering").publicAuthorization);
    }
}
