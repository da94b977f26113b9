package com.callazo.green.web.ajax.payload;

import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * A payload given as XML text. Text that is not well formed becomes an ERROR element holding it.
 */
public class SimpleXmlStringPayload extends MessagePayload {

    private final Element contentRoot;

    public SimpleXmlStringPayload(String xml) {
        Element root;
        try {
            SAXReader reader = new SAXReader();
            // external entities are never resolved
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            root = reader.read(new StringReader(xml)).getRootElement();
            root.detach();
        } catch (DocumentException e) {
            root = org.dom4j.DocumentHelper.createElement("ERROR");
            root.setText(String.valueOf(xml));
        }
        contentRoot = root;
    }

    @Override
    public Element getContentRoot() {
        return contentRoot;
    }

    @Override
    public String toString() {
        return contentRoot.asXML();
    }
}
