package com.callazo.green.xeikon;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes JDOM documents.
 */
public class JDOMHelper {
    private JDOMHelper() {
    }

    /**
     * Writes the document as indented UTF-8 XML. The stream is left open.
     */
    public static void saveXML(Document document, OutputStream outputStream) throws IOException {
        Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        new XMLOutputter(format).output(document, outputStream);
        outputStream.flush();
    }
}
