/*
 * These tests check that WebserverSettingsManager keeps its settings and webserver/conf/server.xml
 * in step in both directions. Each test starts from a fresh installation, so loadConfig has to
 * generate server.xml from its defaults. A test changes settings through the setters and calls
 * writeConfig. It then parses the file with JDOM and XPath to check connector attributes, and
 * loads a new manager to confirm the values survive a reload. Connectors are told apart by whether
 * they carry an SSLEnabled attribute; a disabled one keeps its attributes under the element name
 * Disabled_Connector.
 */
package com.callazo.green.webserver.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The web server settings kept in step with webserver/conf/server.xml (below the working directory). */
class WebserverSettingsTest {
    /**
     * The path is relative, so File resolves it against the JVM's working directory; every test
     * reads and rewrites this same file.
     */
    private static final File SERVER_XML = new File("webserver/conf/server.xml");

    @BeforeEach
    void freshInstallation() throws Exception {
        // The order matters: install first, then delete. Deleting server.xml afterwards forces
        // loadConfig to create it, which the first test asserts. Deleting webserver.properties
        // keeps stored settings from one test out of the next.
        WebserverFiles.install(CJProductDirectories.getBaseDir());
        Files.deleteIfExists(SERVER_XML.toPath());
        Files.deleteIfExists(new File(CJProductDirectories.getPropertiesDir(), "webserver.properties").toPath());
    }

    /**
     * Parses the file anew on each call, so it always sees what writeConfig last wrote. JDOM's
     * selectSingleNode returns the first match, or null when nothing matches; in that case the
     * caller's getAttributeValue throws a NullPointerException.
     */
    private static Element connector(String xpath) throws Exception {
        Document doc = new SAXBuilder().build(SERVER_XML);
        return (Element) XPath.newInstance(xpath).selectSingleNode(doc);
    }

    @Test
    void settingsAreWrittenIntoServerXmlAndReadBackFromIt() throws Exception {
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        assertTrue(SERVER_XML.exists());
        // Port 80 comes from the generated defaults, because no settings file exists yet.
        assertEquals("80", connector("/Server/Service/Connector[not(@SSLEnabled)]").getAttributeValue("port"));

        settings.setAddressString("127.0.0.1");
        settings.setPortNumber(18080);
        settings.setSSLPortNumber(18443);
        settings.setSSLMode(SSLMode.both);
        settings.setPasswordString("store-pass");
        settings.setEnabledAddons(Arrays.asList("reports", "trends"));
        settings.writeConfig();

        Element plain = connector("/Server/Service/Connector[not(@SSLEnabled)]");
        assertEquals("18080", plain.getAttributeValue("port"));
        assertEquals("127.0.0.1", plain.getAttributeValue("address"));
        // plain requests that need SSL are sent to the SSL port set, not to 443
        assertEquals("18443", plain.getAttributeValue("redirectPort"));
        Element ssl = connector("/Server/Service/Connector[@SSLEnabled]");
        assertEquals("18443", ssl.getAttributeValue("port"));
        // The keystore password is written in clear into server.xml, while the check below demands
        // that webserver.properties does not contain it.
        assertEquals("store-pass", ssl.getAttributeValue("keystorePass"));

        // A fresh manager is used so that every value must come back from disk, not from the
        // instance that set it.
        WebserverSettingsManager reloaded = new WebserverSettingsManager();
        reloaded.loadConfig();
        assertEquals(SSLMode.both, reloaded.getSSLMode());
        assertEquals(18080, reloaded.getPortNumber());
        assertEquals(18443, reloaded.getSSLPortNumber());
        assertEquals("127.0.0.1", reloaded.getAddressString());
        assertEquals("store-pass", reloaded.getPasswordString());
        assertEquals(Arrays.asList("reports", "trends"), reloaded.getEnabledAddons());
        // the keystore password is not stored in plain text
        String stored = Files.readString(new File(CJProductDirectories.getPropertiesDir(), "webserver.properties").toPath());
        // Passing the file text as the failure message shows what was stored when the assertion
        // fails.
        assertFalse(stored.contains("store-pass"), stored);
    }

    @Test
    void aClearedAddressLeavesServerXmlAndStaysClearedOnReload() throws Exception {
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        settings.setAddressString("127.0.0.1");
        settings.setSSLMode(SSLMode.both);
        settings.writeConfig();

        // An empty address removes the attribute from both connectors rather than writing
        // address="". A reload then reports "" and not null.
        settings.setAddressString("");
        settings.writeConfig();
        assertNull(connector("/Server/Service/Connector[not(@SSLEnabled)]").getAttributeValue("address"));
        assertNull(connector("/Server/Service/Connector[@SSLEnabled]").getAttributeValue("address"));
        WebserverSettingsManager reloaded = new WebserverSettingsManager();
        reloaded.loadConfig();
        assertEquals("", reloaded.getAddressString());
    }

    @Test
    void sslOnDisablesThePlainConnectorAndSslOffTheSslOne() throws Exception {
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        settings.setSSLMode(SSLMode.on);
        settings.writeConfig();
        // The @port condition picks the plain connector among Service children that lack
        // SSLEnabled; other children without a port do not match.
        assertEquals("Disabled_Connector", connector("/Server/Service/*[not(@SSLEnabled) and @port]").getName());
        assertEquals("Connector", connector("/Server/Service/*[@SSLEnabled]").getName());
        WebserverSettingsManager reloaded = new WebserverSettingsManager();
        reloaded.loadConfig();
        assertEquals(SSLMode.on, reloaded.getSSLMode());

        reloaded.setSSLMode(SSLMode.off);
        reloaded.writeConfig();
        assertEquals("Connector", connector("/Server/Service/*[not(@SSLEnabled) and @port]").getName());
        assertEquals("Disabled_Connector", connector("/Server/Service/*[@SSLEnabled]").getName());
    }

    @Test
    void aCustomServerXmlIsKeptAndAnOutdatedOneReplaced() throws Exception {
        // Generates the default file once and keeps its text as a template for the two variants
        // below.
        new WebserverSettingsManager().loadConfig();
        String made = Files.readString(SERVER_XML.toPath());

        // an outdated, not customized file is replaced by the defaults
        Files.writeString(SERVER_XML.toPath(), made.replace("revision=\"1\"", "revision=\"0\"").replace("<Service ", "<Service marker=\"old\" "));
        // Revision 0 is below the generated revision 1, so the file counts as outdated. The marker
        // attribute shows whether loadConfig replaced it.
        WebserverSettingsManager outdated = new WebserverSettingsManager();
        outdated.loadConfig();
        assertFalse(outdated.isServerXmlCustom());
        assertFalse(Files.readString(SERVER_XML.toPath()).contains("marker=\"old\""));

        // a customized one is kept, with its own port, and reported as needing an update
        Files.writeString(SERVER_XML.toPath(), made.replace("revision=\"1\"", "revision=\"0\" custom=\"true\"")
                .replace("<Service ", "<Service marker=\"mine\" ").replace("port=\"80\"", "port=\"8088\""));
        WebserverSettingsManager custom = new WebserverSettingsManager();
        custom.loadConfig();
        assertTrue(custom.isServerXmlCustom());
        assertTrue(custom.isServerXmlNeedingUpdate());
        // The port is read from the kept custom file, 8088, instead of the default 80.
        assertEquals(8088, custom.getPortNumber());
        custom.writeConfig();
        // writeConfig on a custom file keeps content the manager does not manage, such as the
        // marker.
        assertTrue(Files.readString(SERVER_XML.toPath()).contains("marker=\"mine\""));
    }
}
