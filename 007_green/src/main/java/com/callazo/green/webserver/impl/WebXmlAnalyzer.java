/*
 * Reads a webapp's web.xml from either an exploded directory or a WAR and answers whether it
 * declares FORM login. Add-ons keep the file under webapp/WEB-INF/web.xml, plain webapps under
 * WEB-INF/web.xml. A read or parse failure, or a missing file in a directory, leaves an empty
 * Document, so usesFormAuthentication then returns false.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class WebXmlAnalyzer {
    private static final CJTrace trace = new CJTrace(WebXmlAnalyzer.class);
    private static final String WEB_XML_PATH = "WEB-INF/web.xml";
    private final Document webXmlDocument;

    public WebXmlAnalyzer(File warOrDir, boolean isAddOn) {
        webXmlDocument = readXMLDoc(warOrDir, isAddOn ? "webapp/" + WEB_XML_PATH : WEB_XML_PATH);
    }

    public boolean usesFormAuthentication() {
        if (webXmlDocument.hasRootElement()) {
            Element rootElement = webXmlDocument.getRootElement();
            if (rootElement != null) {
                try {
                    Namespace namespace = rootElement.getNamespace();
                    // The prefix w is bound to the root element's own namespace, so the query
                    // follows whichever namespace the file declares; the auth-method text must be
                    // exactly FORM.
                    JDOMXPath xpath = new JDOMXPath("//w:login-config/w:auth-method[text() = 'FORM']");
                    xpath.addNamespace("w", namespace.getURI());
                    return !xpath.selectNodes(webXmlDocument).isEmpty();
                } catch (JaxenException e) {
                    if (trace.on) trace.error("Error evaluating Xpath", e);
                }
            }
        }
        return false;
    }

    /**
     * For a directory a missing file falls through to an empty Document; for an archive the zip is
     * closed even when reading fails.
     */
    private Document readXMLDoc(File warOrDir, String fileRelativePath) {
        try {
            if (warOrDir.isDirectory()) {
                File xmlFile = new File(warOrDir, fileRelativePath);
                if (xmlFile.exists()) return readXMLDoc(FileHelper.getStreamFromFile(xmlFile));
            } else {
                ZippedFile zip = new ZippedFile(warOrDir);
                try {
                    return readXMLDoc(zip.getInputStream(fileRelativePath));
                } finally {
                    zip.close();
                }
            }
        } catch (JDOMException e) {
            if (trace.on) trace.error("Error reading web.xml from webapp", e);
        } catch (IOException e) {
            if (trace.on) trace.error("Error reading web.xml from webapp", e);
        }
        return new Document();
    }

    private Document readXMLDoc(InputStream inputStream) throws IOException, JDOMException {
        try {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs from untrusted web.xml files
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The stream is closed in the finally block whether parsing succeeds or throws.
            return builder.build(inputStream);
        } finally {
            FileHelper.closeQuiet(inputStream);
        }
    }
}
