package com.callazo.green.web.ajax.payload;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A payload given as a document: its root element is the content.
 */
public class SimpleXmlDocumentPayload extends MessagePayload {
    private final Element contentRoot;

    public SimpleXmlDocumentPayload(Document document) {
        contentRoot = document.getRootElement();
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
