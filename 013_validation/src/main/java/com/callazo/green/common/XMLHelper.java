package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * XML parsing helpers.
 */
public class XMLHelper {
    private XMLHelper() {
    }

    /**
     * Parses a stream into a JDOM document without validation and without fetching external
     * DTDs or entities.
     */
    public static Document JDOMParse(InputStream in) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder(false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder.build(in);
    }

    /** Parses a file like JDOMParse(InputStream). */
    public static Document JDOMParse(File file) throws JDOMException, IOException {
        try (InputStream in = new FileInputStream(file)) {
            return JDOMParse(in);
        }
    }
}
