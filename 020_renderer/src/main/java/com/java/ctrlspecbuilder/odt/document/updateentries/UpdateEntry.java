package com.java.ctrlspecbuilder.odt.document.updateentries;

import com.java.ctrlspecbuilder.odt.document.Odf;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * One XML entry of the document's zip (such as "content.xml") that is read, changed in memory and
 * written back by the Writer in place of the template's entry.
 */
public class UpdateEntry {
    private final String entryPath;
    private final org.dom4j.Document xml;

    public UpdateEntry(String entryPath, org.dom4j.Document xml) {
        this.entryPath = entryPath;
        this.xml = xml;
    }

    public String getEntryPath() {
        return entryPath;
    }

    public org.dom4j.Document getXml() {
        return xml;
    }

    public Element getRoot() {
        return xml.getRootElement();
    }

    /**
     * The body of the entry: office:body/office:text for content.xml, else the root.
     */
    public Element getBody() {
        Element body = getRoot().element(Odf.office("body"));
        if (body != null) {
            Element text = body.element(Odf.office("text"));
            if (text != null) {
                return text;
            }
            return body;
        }
        return getRoot();
    }

    /**
     * A new, unattached element for this entry.
     */
    public Element createElement(QName name) {
        return DocumentHelper.createElement(name);
    }
}
