package com.java.ctrlspecbuilder.odt.document;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The OpenDocument namespaces and names this library reads and writes.
 */
public final class Odf {
    public static final Namespace OFFICE = new Namespace("office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
    public static final Namespace TEXT = new Namespace("text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
    public static final Namespace TABLE = new Namespace("table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0");
    public static final Namespace STYLE = new Namespace("style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0");

    public static final String CONTENT = "content.xml";
    public static final String STYLES = "styles.xml";
    public static final String MIMETYPE = "mimetype";

    private Odf() {
    }

    public static QName text(String name) {
        return QName.get(name, TEXT);
    }

    public static QName table(String name) {
        return QName.get(name, TABLE);
    }

    public static QName style(String name) {
        return QName.get(name, STYLE);
    }

    public static QName office(String name) {
        return QName.get(name, OFFICE);
    }

    /**
     * True when the element is text:NAME.
     */
    public static boolean isText(Element element, String name) {
        return name.equals(element.getName()) && TEXT.getURI().equals(element.getNamespaceURI());
    }

    public static boolean isTable(Element element, String name) {
        return name.equals(element.getName()) && TABLE.getURI().equals(element.getNamespaceURI());
    }

    /**
     * A style's display name: style:display-name when set, else its style:name with the "_20_"
     * escapes turned back into spaces ("Equipment_20_Sequence" gives "Equipment Sequence").
     */
    public static String displayName(Element styleElement) {
        String displayName = styleElement.attributeValue(style("display-name"));
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        String name = styleElement.attributeValue(style("name"));
        return name == null ? null : name.replace("_20_", " ");
    }

    /**
     * Appends text to the element, turning each "\n" into a text:line-break and each tab into a
     * text:tab, as OpenDocument wants them.
     */
    public static void appendText(Element element, String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\t') {
                if (run.length() > 0) {
                    element.addText(run.toString());
                    run.setLength(0);
                }
                element.addElement(text(c == '\n' ? "line-break" : "tab"));
            } else if (c != '\r') {
                run.append(c);
            }
        }
        if (run.length() > 0) {
            element.addText(run.toString());
        }
    }
}
