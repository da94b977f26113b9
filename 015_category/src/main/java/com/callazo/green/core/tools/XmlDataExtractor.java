package com.callazo.green.core.tools;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads XML data files into documents.
 */
public class XmlDataExtractor {
    private XmlDataExtractor() {
    }

    /**
     * The document the stream holds; the stream is closed.
     * @throws JDOMException when it is no well-formed XML
     */
    public static Document loadDocument(InputStream in) throws JDOMException, IOException {
        try {
            return new SAXBuilder().build(in);
        } finally {
            in.close();
        }
    }
}
