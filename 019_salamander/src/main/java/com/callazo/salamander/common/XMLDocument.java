/*
 * Wraps one dom4j document together with the output format used to write it. Every create and load
 * method replaces the held document and then rebuilds the format through initializeOutputFormat.
 * The rebuilt format uses the compact and declaration flags as they stand at that moment. XML
 * input goes through a SAX reader with external entities turned off and whitespace-only text
 * stripped. HTML input is turned into XHTML by Tidy and read into a separate dom4j document, which
 * is returned but not held. saveDocument writes the held document with the current format.
 */
package com.callazo.salamander.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.tidy.Tidy;

public class XMLDocument {
    protected Document document;                   // Document object from dom4j
    /**
     * Taken once in the constructor and reused for every document and element this class creates.
     */
    private final DocumentFactory docFactory;

    protected static String ELEMENT_ROOT = "root";
    protected final static String DEFAULT_VERSION = "1.0";

    public XMLDocument() {
        this.docFactory = DocumentFactory.getInstance();
        createDocument();
    }

    public org.dom4j.Document getDocument() {
        return document;
    }

    public Element getRootElement() {
        if (document != null ) {
            return document.getRootElement();
        }
        return null;
    }

    /**
     * dom4j will not add a node that already has a parent, so an attached element is copied first.
     * A detached element is used as it is and becomes part of this document.
     */
    public void setRootElement(Element element) {
        Element root;
        if (element.getParent() != null) {
            root = element.createCopy();
        } else {
            root = element;
        }
        document.setRootElement(root);
    }

    public Element createElement(String name) {
        return docFactory.createElement(name);
    }

    // Create and initialize an empty document
    public void createDocument() {
        document = docFactory.createDocument();
        initializeOutputFormat();
    }

    public void createDocument(org.dom4j.Document document) {
        this.document = document;
        initializeOutputFormat();
    }

    /**
     * createCopy makes a deep copy, so later edits to this document do not touch the source
     * element's tree.
     */
    public org.dom4j.Document createDocument(Element elementToCloneAsRoot) {
        Element clone = elementToCloneAsRoot.createCopy();
        document = docFactory.createDocument(clone);
        initializeOutputFormat();
        return document;
    }

    /**
     * Create a document whose root element is named rootName
     * @param documentName (not used)
     * @param rootName (Can be null - no root element)
     * @return the new document
     */
    public org.dom4j.Document createDocument(String documentName,
                                             String rootName) {
        document = docFactory.createDocument();
        if (rootName != null) {
            document.addElement(rootName);
        }
        initializeOutputFormat();
        return document;
    }

    public org.dom4j.Document createDocument(String documentName) {
        return createDocument(documentName, null);
    }

    //  Generate the xml document from the file specified by path
    public Document loadDocumentFromFile(String path) throws Exception {
        File file = new File(path);
        return loadDocument(file);
    }

    public Document loadDocumentFromURL(String spec) throws Exception {
        URL url = new URL(spec);
        return loadDocument(url);
    }

    public Document loadDocument(File file) throws Exception {
        return realLoadDoc(file);
    }

    public Document loadDocument(URL url) throws Exception {
        return realLoadDoc(url);
    }

    public Document loadDocument(InputStream inStream) throws Exception {
        return realLoadDoc(inStream);
    }

    public Document loadDocumentFromString(String string) throws Exception {
        // The string becomes bytes in the platform default charset before it is parsed.
        InputStream inputStream = new ByteArrayInputStream(string.getBytes());
        return loadDocument(inputStream);
    }

    public Document loadHtml(String string) throws Exception {
        InputStream inputStream = new ByteArrayInputStream(string.getBytes());
        return loadHtml(inputStream);
    }

    public Document loadHtml(File file) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        // The stream is closed in the finally block whether or not parsing fails.
        try {
            return loadHtml(in);
        } finally {
            in.close();
        }
    }

    public Document loadHtml(InputStream in) {
        // Tidy is set to emit XML and to run quietly, so parseDOM yields a W3C DOM that DOMReader
        // can turn into dom4j. The result is returned but not stored, so getDocument and
        // saveDocument still see the previous document.
        Tidy tidy = new Tidy();
        tidy.setXmlOut(true);
        tidy.setShowWarnings(false);
        tidy.setQuiet(true);
        org.w3c.dom.Document domDocument = tidy.parseDOM(in, null);
        DOMReader domReader = new DOMReader();
        return domReader.read(domDocument);
    }

    // Add element with the specified name and name/value pairs of attributes
    public static Element addElement(Element parent, String name,
            Hashtable attributes) {
        // Attributes are added in Hashtable enumeration order, which is not insertion order. Every
        // key and value must be a String, or the casts throw ClassCastException.
        Element element = parent.addElement(name);
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
            String attName = (String) keys.nextElement();
            String attValue = (String) attributes.get(attName);
            element.addAttribute(attName, attValue);
        }
        return element;
    }

    // Add element with the specified name.
    public Element addElement(Element parent, String name) {
        // With an empty table the loop adds no attributes.
        return addElement(parent, name, new Hashtable());
    }

    // Write the XML document to the given output stream and close it
    public void saveDocument(OutputStream out) throws Exception {
        // Uses whichever format initializeOutputFormat or setOutputFormat set last. Because out is
        // closed here, the caller must not write to it afterwards.
        XMLWriter writer = new XMLWriter(out, outFormat);
        writer.write(document);
        out.close();
    }

    public static Document convertDocument(org.w3c.dom.Document domDocument) {
        // Create a reader
        DOMReader xmlReader = new DOMReader();
        // And read in the dom document
        return xmlReader.read(domDocument);
    }

    public void setOutputFormat(OutputFormat outFormat) {
        this.outFormat = outFormat;
    }

    public void setOutputAsCompact(boolean isCompact) {
        this.isCompact = isCompact;
        // Rebuilds the format at once, which also discards any format passed to setOutputFormat.
        initializeOutputFormat();
    }

    public void setSuppressXmlDeclaration(boolean suppressXmlDeclaration) {
        // The flag is only stored here. It reaches the writer the next time initializeOutputFormat
        // runs, that is on setOutputAsCompact or on any create or load call.
        this.doSuppressDeclaration = suppressXmlDeclaration;
    }

    // Actual code to generate the XML document from a file/url/input stream
    private Document realLoadDoc(Object obj) throws Exception {
        SAXReader xmlReader = new SAXReader();
        // Do not resolve external entities
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setStripWhitespaceText(true);
        // Chooses the read overload from the runtime type. Any other type leaves null and leads to
        // the exception below, whose message holds the class name, for example java.lang.String.
        document = (obj instanceof File) ? xmlReader.read((File) obj)
                : ((obj instanceof URL) ? xmlReader.read((URL) obj)
                : ((obj instanceof InputStream) ? xmlReader
                        .read((InputStream) obj) : null));
        if (document == null) {
            throw new Exception(" Incorrect object type:"
                    + obj.getClass().getName());
        }

        // By this point the held document has already been replaced by the parsed result.
        initializeOutputFormat();
        return document;
    }

    private void initializeOutputFormat() {
        // Compact mode uses dom4j's compact preset. Otherwise newlines are on and the indent is
        // three spaces, because setIndentSize(3) replaces the one-space indent given to the
        // constructor.
        if(this.isCompact) {
            this.outFormat = OutputFormat.createCompactFormat();
        } else {
            this.outFormat = new OutputFormat(" ", true);
            this.outFormat.setIndent(true);
            this.outFormat.setIndentSize(indent);
        }

        // Applied in both branches.
        this.outFormat.setSuppressDeclaration(doSuppressDeclaration);
    }

    public String toString() {
        // Serializes only the root element with asXML, ignoring the output format and any
        // declaration.
        return document.getRootElement().asXML();
    }

    private OutputFormat outFormat;

    /**
     * Defaults to true, so saved output omits the XML declaration unless this is switched off
     * before the format is rebuilt.
     */
    private boolean doSuppressDeclaration = true;
    
    
    private final int indent = 3;

    private boolean isCompact = false;
}
