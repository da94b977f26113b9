// Stand-in for the host runtime's reader of jetty.xml: the port and protocol of the first
// ServerConnector declared in the file.
package coldfusion.monitor.jetty.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JettyXmlHandler {

    private final File file;

    private JettyXmlHandler(File file) {
        this.file = file;
    }

    public static JettyXmlHandler getInstance(File file) {
        return new JettyXmlHandler(file);
    }

    /** The connector's port as written in the file, or "0" (any free port) when none is set. */
    public String getPortValue() {
        Element connector = connector();
        if (connector != null) {
            NodeList sets = connector.getElementsByTagName("Set");
            for (int i = 0; i < sets.getLength(); i++) {
                Element set = (Element) sets.item(i);
                if ("port".equals(set.getAttribute("name")) && set.getParentNode() == connector) {
                    return set.getTextContent().trim();
                }
            }
        }
        return "0";
    }

    /** "https" when the connector is built with an SslConnectionFactory, else "http". */
    public String getProtocol() {
        Element connector = connector();
        if (connector != null) {
            NodeList news = connector.getElementsByTagName("New");
            for (int i = 0; i < news.getLength(); i++) {
                if (((Element) news.item(i)).getAttribute("class").endsWith("SslConnectionFactory")) {
                    return "https";
                }
            }
        }
        return "http";
    }

    private Element connector() {
        try {
            if (file == null || !file.exists()) {
                return null;
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = f.newDocumentBuilder().parse(file);
            NodeList news = doc.getElementsByTagName("New");
            for (int i = 0; i < news.getLength(); i++) {
                Element e = (Element) news.item(i);
                if (e.getAttribute("class").endsWith(".ServerConnector")) {
                    return e;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }
}
