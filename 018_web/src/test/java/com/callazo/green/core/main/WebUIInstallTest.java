/*
 * Starts and stops the core three times to check when a start rewrites WEB-INF/web.xml in the
 * webroot. The first start installs a file naming the request-blocking filter, and its content is
 * kept as the reference. A copy edited by hand must survive the next start. A different file whose
 * SHA-256 digest is written to the .web.xml.installed marker beside it must be replaced by the
 * reference on the following start.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The start puts the web UI's web.xml into the root web application, keeping one changed there. */
class WebUIInstallTest {
    @Test
    void aChangedWebXmlIsKeptAndAnUnchangedOneIsUpdated() throws Exception {
        File webXml = new File(CJProductDirectories.getWebrootDir(), "WEB-INF/web.xml");
        int port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        CoreApp.start();
        CoreApp.stop();
        String installed = Files.readString(webXml.toPath());
        assertTrue(installed.contains("com.callazo.green.web.filters.RequestBlockFilter"), installed);
        try {
            // changed by hand: kept
            String changed = installed.replace("</web-app>", "<!-- mine --></web-app>");
            Files.writeString(webXml.toPath(), changed);
            CoreApp.start();
            CoreApp.stop();
            assertEquals(changed, Files.readString(webXml.toPath()));
        } finally {
            // Puts the reference content back even if the assertion fails, so the last step starts
            // from a known file.
            Files.writeString(webXml.toPath(), installed);
        }
        // as an earlier start installed (and recorded) it: brought up to date
        String earlier = installed.replace("</web-app>", "<!-- an earlier web UI --></web-app>");
        Files.writeString(webXml.toPath(), earlier);
        // Lowercase hex of the SHA-256 digest of the UTF-8 bytes, two digits per byte.
        StringBuilder digest = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(earlier.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
            digest.append(String.format("%02x", b));
        // With the marker holding this digest, the changed file reads as one a start installed
        // itself, unlike the hand edit above, which had no matching digest.
        Files.writeString(new File(webXml.getParentFile(), ".web.xml.installed").toPath(), digest.toString());
        CoreApp.start();
        CoreApp.stop();
        assertEquals(installed, Files.readString(webXml.toPath()));
    }
}
