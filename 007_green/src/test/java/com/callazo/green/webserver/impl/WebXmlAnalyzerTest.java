/*
 * Builds small WARs and add-on directories holding a web.xml whose login-config names an auth
 * method. It checks that WebXmlAnalyzer reports FORM login only when that method is FORM and the
 * analyzer reads the file from the layout the second constructor argument selects. A broken or
 * absent web.xml is expected to give false rather than an exception.
 */
package com.callazo.green.webserver.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Whether a WAR or an add-on directory logs in with a FORM. */
class WebXmlAnalyzerTest {
    private static String webXml(String authMethod) {
        return "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
                + "<login-config><auth-method>" + authMethod + "</auth-method></login-config></web-app>";
    }

    /**
     * Writes a zip with a single entry, so a test can place web.xml at the expected path, at
     * another path, or leave it out.
     */
    private static File war(Path dir, String name, String entry, String content) throws Exception {
        File war = dir.resolve(name).toFile();
        // Resources close in reverse order, so the zip stream finishes the archive before the file
        // stream closes.
        try (OutputStream out = Files.newOutputStream(war.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return war;
    }

    @Test
    void findsTheFormLoginOfAWar(@TempDir Path dir) throws Exception {
        assertTrue(new WebXmlAnalyzer(war(dir, "form.war", "WEB-INF/web.xml", webXml("FORM")), false).usesFormAuthentication());
        assertFalse(new WebXmlAnalyzer(war(dir, "basic.war", "WEB-INF/web.xml", webXml("BASIC")), false).usesFormAuthentication());
    }

    @Test
    void readsAnAddOnDirectoryBelowItsWebappDirectory(@TempDir Path dir) throws Exception {
        File addOn = dir.resolve("addon").toFile();
        // The web.xml sits under webapp/WEB-INF, the layout of an add-on directory.
        new File(addOn, "webapp/WEB-INF").mkdirs();
        Files.writeString(new File(addOn, "webapp/WEB-INF/web.xml").toPath(), webXml("FORM"));
        // With true the analyzer finds the FORM login below webapp; with false the same directory
        // gives no FORM login.
        assertTrue(new WebXmlAnalyzer(addOn, true).usesFormAuthentication());
        assertFalse(new WebXmlAnalyzer(addOn, false).usesFormAuthentication());
    }

    @Test
    void aBrokenOrMissingWebXmlMeansNoFormLogin(@TempDir Path dir) throws Exception {
        // Unclosed XML yields false instead of an exception.
        assertFalse(new WebXmlAnalyzer(war(dir, "broken.war", "WEB-INF/web.xml", "<web-app><login-config>"), false).usesFormAuthentication());
        // A WAR with no WEB-INF/web.xml entry also yields false.
        assertFalse(new WebXmlAnalyzer(war(dir, "empty.war", "index.html", "x"), false).usesFormAuthentication());
    }
}
