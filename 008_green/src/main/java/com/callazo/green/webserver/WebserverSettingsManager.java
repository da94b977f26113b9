/*
 * Keeps the embedded web server's address, plain and SSL ports, SSL mode, keystore password,
 * enabled add-on list and application-security flag as stored settings, and mirrors the connector
 * values into a server.xml file. loadConfig reads the stored settings and then reconciles
 * server.xml: a missing file is copied from the defaults file, revisions are compared, and either
 * connector values are read from the file into the settings or the settings are written into the
 * file. writeConfig stores the settings and then rewrites the plain and SSL connectors in the
 * parsed document before saving it. The two parsed documents and the custom/update flags are
 * shared state set by ensureServerXml, so writeServerXmlSettings needs loadServerXmlSettings (or
 * loadConfig) to have run first.
 */
package com.callazo.green.webserver;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for loading and storing settings for
 * the embedded web server.
 */
public class WebserverSettingsManager extends AbstractSettingsManager {
    /**
     * Relative paths, so they resolve against the process working directory.
     */
    private static final File CONF_DIRECTORY_PATH = new File ("webserver/conf");
    /**
     * The defaults file is the template copied when server.xml is missing, the reference revision,
     * and the source of connector elements cloned into a file that lacks them.
     */
    private static final File SERVER_XML_DEFAULTS_FILE = new File(CONF_DIRECTORY_PATH,"defaults/server_defaults.xml");
    private static final File SERVER_XML_TARGET_FILE = new File(CONF_DIRECTORY_PATH,"server.xml");


    /**
     * All seven keys are passed to the superclass constructor.
     */
    private final static String ADDRESS_KEY = "address";
    private final static String PORT_KEY = "port";
    private final static String SSL_PORT_KEY = "sslport";
    private final static String SSL_MODE_KEY = "sslmode";
    private final static String PASSWORD_KEY = "keystorepassword";
    private final static String ENABLED_ADDONS = "enabledaddons";
    private final static String APPLICATION_SECURITY_ENABLED = "applicationsecurity";

    /**
     * Changing this through setServerXmlFile only takes effect on the next load or write.
     */
    File serverXmlFile = SERVER_XML_TARGET_FILE;
    Document defaultServerXml;
    Document currentServerXml;
    /**
     * True when the root element has custom="true" or revision="custom"; a custom file is never
     * replaced by defaults and never gets missing connectors added.
     */
    boolean customXml = false;
    /**
     * Only stays true for a custom file whose revision differs from the defaults; a non-custom
     * file with a different revision is replaced instead.
     */
    boolean xmlNeedsUpdate = false;

    public WebserverSettingsManager() {
        super("webserver", new String[]{ADDRESS_KEY,PORT_KEY,SSL_PORT_KEY,SSL_MODE_KEY,PASSWORD_KEY, ENABLED_ADDONS, APPLICATION_SECURITY_ENABLED});
    }

    public boolean isApplicationSecurityEnabled() {
        // Only the exact string "true" enables it; an unset value defaults to "" and reads as
        // false.
        final String applicationSecurity = getSetting(APPLICATION_SECURITY_ENABLED, "");
        return ("true".equals(applicationSecurity));
    }

    public void setApplicationSecurityEnabled(boolean applicationSecurity) {
        setSetting(APPLICATION_SECURITY_ENABLED, String.valueOf(applicationSecurity));
    }

    @NotNull
    public String getAddressString() {
        return getSetting(ADDRESS_KEY, "");
    }

    public void setAddressString(@NotNull String addressString) {
        setSetting(ADDRESS_KEY, addressString);
    }

    public int getPortNumber() {
        // Defaults to 80 when unset; the SSL port below defaults to 443.
        return getIntSetting(PORT_KEY, 80);
    }

    public void setPortNumber(int portNumber) {
        setIntSetting(PORT_KEY, portNumber);
    }

    public int getSSLPortNumber() {
        return getIntSetting(SSL_PORT_KEY, 443);
    }

    public void setSSLPortNumber(int portNumber) {
        setIntSetting(SSL_PORT_KEY, portNumber);
    }


    @NotNull
    public SSLMode getSSLMode() {
        // The value is stored as the enum constant name, so valueOf throws
        // IllegalArgumentException if the stored text matches no constant.
        String modeStr = getSetting(SSL_MODE_KEY, SSLMode.off.toString());
        return SSLMode.valueOf(modeStr);
    }

    public void setSSLMode(@NotNull SSLMode sslMode) {
        setSetting(SSL_MODE_KEY, sslMode.toString());
    }

    @NotNull
    public String getPasswordString() {
        return getEncryptedSetting(PASSWORD_KEY, "webctrl");
    }

    public void setPasswordString(@NotNull String passwordString){
        setEncryptedSetting(PASSWORD_KEY, passwordString);
    }

    @NotNull
    public List<String> getEnabledAddons(){
        // StringUtils.split drops empty tokens, so "" gives an empty list and "a,,b" gives [a, b];
        // the returned list is fixed-size.
        String addOns = getSetting(ENABLED_ADDONS, "");
        return Arrays.asList(StringUtils.split(addOns, ","));
    }

    public void setEnabledAddons(@NotNull List<String> addOnList){
        setSetting(ENABLED_ADDONS, StringUtils.join(addOnList, ","));
    }

    /**
     * Adds only when absent and removes only when present, then always rewrites the setting.
     * Example: stored "a,b" with setEnableAddon("c", true) becomes "a,b,c".
     */
    public void setEnableAddon(String addOn, boolean enable){
        // Copied because the list from Arrays.asList is fixed-size and add or remove on it would
        // throw UnsupportedOperationException.
        List<String> enabledAddons = new ArrayList<String>(getEnabledAddons());
        if (enable && !enabledAddons.contains(addOn)){
            enabledAddons.add(addOn);
        } else if (!enable && enabledAddons.contains(addOn)){
            enabledAddons.remove(addOn);
        }
        setEnabledAddons(enabledAddons);
    }

    @Override
    public void loadConfig() throws CJConfigurationException {
        // Base settings must be loaded first, because when server.xml is fresh or replaced it is
        // rewritten from these settings.
        super.loadConfig();
        loadServerXmlSettings();
    }

    @Override
    public void writeConfig() throws CJConfigurationException {
        super.writeConfig();
        writeServerXmlSettings();
    }

    public File getServerXmlFile() {
        return serverXmlFile;
    }

    public void setServerXmlFile(File serverXmlFile) {
        this.serverXmlFile = serverXmlFile;
    }

    public boolean isServerXmlCustom() {
        return customXml;
    }

    public boolean isServerXmlNeedingUpdate() {
        return xmlNeedsUpdate;
    }
    
    /**
     * Returns true only when the existing file can be trusted as the source of settings: it
     * existed and either matched the defaults' revision or is custom. A freshly copied file, or a
     * non-custom file replaced in memory by defaults, returns false so the caller writes the
     * settings into it.
     */
    private boolean ensureServerXml() throws CJConfigurationException {
        boolean ok = true;
        if (!serverXmlFile.exists()) {
            try {
                FileUtils.copyFile(SERVER_XML_DEFAULTS_FILE, serverXmlFile);
                ok = false;
            } catch (IOException e) {
                throw new CJConfigurationException("Failed to find or create server.xml at " + serverXmlFile.getPath(), e);
            }
        }

        defaultServerXml = loadServerXml(SERVER_XML_DEFAULTS_FILE);
        currentServerXml = loadServerXml(serverXmlFile);

        final String defaultRevision = defaultServerXml.getRootElement().getAttributeValue("revision");
        final String currentRevision = currentServerXml.getRootElement().getAttributeValue("revision");
        String customValue =  currentServerXml.getRootElement().getAttributeValue("custom");

        // Example: a root of revision="custom" counts as custom even without a custom attribute.
        customXml = ("true".equals(customValue)) || ("custom".equals(currentRevision));
        xmlNeedsUpdate = !StringUtils.equals(currentRevision, defaultRevision);

        if (!isServerXmlCustom() && !StringUtils.equals(currentRevision, defaultRevision)) {
            // Only the in-memory document is replaced here; the file on disk changes when the
            // caller saves it.
            currentServerXml = loadServerXml(SERVER_XML_DEFAULTS_FILE);
            ok = false;
            xmlNeedsUpdate = false;
        }
        return ok;
    }
    
    public void loadServerXmlSettings () throws CJConfigurationException {

        if (ensureServerXml()) {
            // Mode starts at off, rises to on if the SSL connector is active, and to both if the
            // plain connector is active too. Example: SSL active and plain disabled gives on; SSL
            // disabled gives off whatever the plain connector is.
            setSSLMode(SSLMode.off);

            Element sslConnector = findSslConnector(currentServerXml);
            if (sslConnector != null) {
                // Integer.parseInt throws NumberFormatException if the port attribute is missing
                // or not numeric.
                setSSLPortNumber(Integer.parseInt(sslConnector.getAttributeValue("port")));
                String address = sslConnector.getAttributeValue("address");
                if (address == null) {
                    address = "";
                }
                setAddressString(address);
                if (isConnectorEnabled(sslConnector)) {
                    setSSLMode(SSLMode.on);
                }

                // A missing keystorePass falls back to the same default that getPasswordString
                // uses.
                String passwordString = sslConnector.getAttributeValue("keystorePass");
                if (passwordString == null) {
                    passwordString = "webctrl";
                }
                setPasswordString(passwordString);
            }

            Element nosslConnector = findNoSSLConnector(currentServerXml);
            if (nosslConnector != null) {
                setPortNumber(Integer.parseInt(nosslConnector.getAttributeValue("port")));
                String address = nosslConnector.getAttributeValue("address");
                if (address == null) {
                    address = "";
                }
                // There is one address setting for both connectors, so when both exist the plain
                // connector's address overwrites the SSL one.
                setAddressString(address);
                if (getSSLMode() == SSLMode.on) {
                    if (isConnectorEnabled(nosslConnector)) {
                        setSSLMode(SSLMode.both);
                    }
                }
            }
        } else {
            writeServerXmlSettings();
        }
    }

    public void writeServerXmlSettings () throws CJConfigurationException  {
        // Both updates read the current settings into the document, which is then written whole to
        // serverXmlFile.
        updateNoSSLConnector();
        updateSSLConnector();

        saveServerXml(serverXmlFile, currentServerXml);
    }

    private Document loadServerXml (File file) throws CJConfigurationException {

        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            return XMLHelper.JDOMParse(inStream);

        } catch (JDOMException e) {
            throw new CJConfigurationException("Error reading '" +  file + "'" , e);
        } catch (IOException e) {
            throw new CJConfigurationException("Error reading '" +  file + "'" , e);
        } finally {
            // The stream is closed whether parsing succeeds or fails; parse and I/O errors are
            // both wrapped.
            CJFileUtils.closeQuiet(inStream);
        }
    }

    private void updateNoSSLConnector() throws CJConfigurationException {
        Element nosslConnector = findNoSSLConnector (currentServerXml);
        Element nosslConnectorDefaults = findNoSSLConnector(defaultServerXml);

        if (nosslConnector == null) {
            // Custom files are left as they are; otherwise a copy of the defaults' connector is
            // appended under the first /Server/Service element.
            if (isServerXmlCustom()){ //don't try to update if custom xml detected
                return;  
            }

            Element serviceNode = findConnectorParent(currentServerXml);

            // A copy is needed because a JDOM element already attached to the defaults document
            // cannot be added to another parent.
            nosslConnector = (Element) nosslConnectorDefaults.clone();
            serviceNode.addContent(nosslConnector);
        }

        // Disabling is done by renaming the element, which keeps its attributes so the find
        // methods still locate it under Disabled_Connector. The plain connector is disabled only
        // in mode on; under off and both it stays active.
        if (getSSLMode() == SSLMode.on) {
            nosslConnector.setName("Disabled_Connector");
        } else {
            nosslConnector.setName("Connector");
        }

        nosslConnector.setAttribute("port", String.valueOf(getPortNumber()));
        // The plain connector redirects to the SSL port.
        nosslConnector.setAttribute("redirectPort", String.valueOf(getSSLPortNumber()));

        // An empty address removes any existing address attribute.
        if (!getAddressString().isEmpty()) {
            nosslConnector.setAttribute("address", getAddressString());
        } else {
            nosslConnector.removeAttribute("address");
        }
    }

    private void updateSSLConnector() throws CJConfigurationException {
        Element sslConnector = findSslConnector(currentServerXml);
        Element sslConnectorDefaults = findSslConnector(defaultServerXml);

        if (sslConnector == null) {
            if (isServerXmlCustom()){ //don't try to update if custom xml detected
                return;  
            }

            Element serviceNode = findConnectorParent(currentServerXml);

            sslConnector = (Element) sslConnectorDefaults.clone();
            serviceNode.addContent(sslConnector);
        }

        // The SSL connector is active in modes on and both, and disabled only in off.
        if (getSSLMode() == SSLMode.off) {
            sslConnector.setName("Disabled_Connector");
        } else {
            sslConnector.setName("Connector");
        }

        sslConnector.setAttribute("port", String.valueOf(getSSLPortNumber()));

        if (!getAddressString().isEmpty()) {
            sslConnector.setAttribute("address", getAddressString());
        } else {
            sslConnector.removeAttribute("address");
        }
        // The decrypted setting value is written as the keystorePass attribute.
        sslConnector.setAttribute("keystorePass", getPasswordString());
    }

    private boolean isConnectorEnabled(Element connector) throws CJConfigurationException {
        // Enabled is decided by element name alone, matching the renaming done in the update
        // methods.
        return connector.getName().equals("Connector");
    }

    @SuppressWarnings("unchecked")
    private Element findSslConnector (Document serverXml) throws CJConfigurationException {
        try {

            // assume the correct connector has the SSLEnabled property
            Element connector = (Element) XPath.newInstance("/Server/Service/Connector[@SSLEnabled]").selectSingleNode(serverXml);
            // Falls back to the disabled form so a connector disabled by an earlier write is still
            // found; if both exist the active one wins, and only the first match in document order
            // is used.
            if (connector == null) {
                connector = (Element) XPath.newInstance("/Server/Service/Disabled_Connector[@SSLEnabled]").selectSingleNode(serverXml);
            }

            return connector;

        } catch (JDOMException e) {
            throw new CJConfigurationException("Failed to handle a valid xsl expression, this should never happen");
        }
    }

    @SuppressWarnings("unchecked")
    private Element findNoSSLConnector(Document serverXml) throws CJConfigurationException {
        try {

            // assume the correct connector does not have the SSLEnabled property
            Element connector = (Element) XPath.newInstance("/Server/Service/Connector[not(@SSLEnabled)]").selectSingleNode(serverXml);
            // Same fallback as the SSL lookup, but matching connectors without an SSLEnabled
            // attribute.
            if (connector == null) {
                connector = (Element) XPath.newInstance("/Server/Service/Disabled_Connector[not(@SSLEnabled)]").selectSingleNode(serverXml);
            }

            return connector;

        } catch (JDOMException e) {
            throw new CJConfigurationException("Failed to handle a valid xsl expression, this should never happen", e);
        }
    }

    @SuppressWarnings("unchecked")
    private Element findConnectorParent(Document currentSettings) throws CJConfigurationException {
        try {
            return (Element) XPath.newInstance("/Server/Service").selectSingleNode(currentSettings);
        } catch (JDOMException e) {
            throw new CJConfigurationException("Failed to handle a valid xsl expression, this should never happen", e);
        }
    }

    private void saveServerXml(File serverXmlFile, Document document)  throws CJConfigurationException {
        FileOutputStream outStream = null;
        try {
            // FileOutputStream truncates any existing file before the document is written.
            outStream = new FileOutputStream(serverXmlFile);
            
            // Apply our custom XMLOutputter that puts one attribute per line
            XMLOutputter outputter = new OneAttributePerLineOutputter(5); // if more than five attribs, apply rule
            // The pretty format supplies the indent string that the subclass repeats for each
            // attribute line.
            outputter.setFormat( Format.getPrettyFormat() );
            outputter.output(document, outStream);
        } catch (IOException e) {
            throw new CJConfigurationException("Error writing output", e);
        } finally {
            CJFileUtils.closeQuiet(outStream);
        }
    }

    /**
     * Outputs an XML document with one attribute per line rather than all on a single line.
     * It can be configured with a threshold such that the control over attributes will only be
     * applied when that threshold is exceeded.
     *
     */
    private static class OneAttributePerLineOutputter extends XMLOutputter{
        /**
         * Elements with more attributes than this get one attribute per line; at or below it they
         * stay on one line.
         */
        private int attribThreshold;
        public OneAttributePerLineOutputter(int attribThreshold) {
            this.attribThreshold = attribThreshold;
        }

        /**
         * Counts the element and every ancestor, the Document included. Example: a Connector under
         * /Server/Service counts itself, Service, Server and the Document, giving 4.
         */
        private int elementDepth(Parent element)
        {
            int result = 0;
            while (element != null) {
                ++result;
                element = element.getParent();
            }
            return result;
        }

        @Override
        protected void printAttributes(Writer writer, List attribs, Element parent, NamespaceStack ns) throws IOException {
            // print each (if lots of attribs)
            if (attribs.size() > attribThreshold) {
                // Each attribute line is indented by one indent unit per counted level, so a
                // Connector's attributes get four units.
                final int depth = elementDepth(parent);
                for (Object attribObj : attribs) {
                    Attribute attrib = (Attribute)attribObj;
                    //append new line
                    writer.append("\n");
                    for (int i = 0; i < depth; i++) {
                        writer.append(getFormat().getIndent());
                    }
                    // A one-element list lets the base class format each attribute after the line
                    // break written above.
                    List list = new ArrayList();
                    list.add(attrib);
                    super.printAttributes(writer, list, parent, ns);
                }
            }
            else {
                // At or under the threshold the base class's single-line layout is used unchanged.
                super.printAttributes(writer, attribs, parent, ns);
            }
        }   
    }
}
