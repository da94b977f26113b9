package com.callazo.green.core.tools;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Reads XML data files into documents, and writes the data of a node's tree as an XML document
 * (an equipment's ERL file) as an export configuration says.
 */
public class XmlDataExtractor {
    /** The export configuration is not one this class reads. */
    public static class XmlDataWalkerException extends Exception {
        public XmlDataWalkerException(String message) {
            super(message);
        }
    }

    public XmlDataExtractor() {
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

    /**
     * Writes the document of the node's tree to the writer (flushed, left open). The configuration
     * (the stream is closed) is an element {@code <erl-export root="R" node="N"/>}: the document's
     * root element R stands for the node, and each node below it is an element N with its reference
     * name ("name") and its value ("value", left out when the node has none), nested as in the tree.
     * That is the document {@code EquipmentImportHelper} takes back into an equipment.
     * @throws XmlDataWalkerException when the configuration is no such element
     */
    public void extractData(CoreNode node, InputStream config, Writer out)
            throws IOException, JDOMException, TreeWalkerException, XmlDataWalkerException {
        Element settings = loadDocument(config).getRootElement();
        final String rootName = settings.getAttributeValue("root");
        final String nodeName = settings.getAttributeValue("node");
        if (!"erl-export".equals(settings.getName()) || rootName == null || nodeName == null)
            throw new XmlDataWalkerException("Not an export configuration: " + settings.getName());
        final Element root = new Element(rootName);
        root.setAttribute("name", node.getReferenceName());
        new TreeWalker() {
            private Element current = root;

            protected void process(CoreNode walked) throws Exception {
                Element parent = current;
                Element element = parent;
                if (parent != root || !walked.getPath().equals(node.getPath())) {
                    element = new Element(nodeName);
                    element.setAttribute("name", walked.getReferenceName());
                    String value = walked.getValueString();
                    if (value != null && value.length() > 0)
                        element.setAttribute("value", value);
                    parent.addContent(element);
                }
                current = element;
                walkChildrenList(walked.getChildren());
                current = parent;
            }
        }.start(node);
        new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        out.flush();
    }
}
