package com.callazo.salamander.common;

import com.callazo.green.common.salamander.EquipmentVersionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Small dom4j helpers used all over the library: creating, loading and saving elements, reading
 * typed attributes and walking siblings.
 */
public class Dom4JUtility {

    private Dom4JUtility() {
    }

    /** A new document with a root element of this name; the root is returned. */
    public static Element createDocument(String rootName) {
        Document document = DocumentHelper.createDocument();
        return document.addElement(rootName);
    }

    /** @throws XMLParseException when the stream holds no well-formed XML */
    public static Element loadXMLDocument(InputStream inputStream) {
        try {
            return new SAXReader().read(inputStream).getRootElement();
        } catch (DocumentException e) {
            throw new XMLParseException(e);
        }
    }

    /** @throws XMLParseException when the file can't be read or holds no well-formed XML */
    public static Element loadXMLDocument(File file) {
        try {
            return new SAXReader().read(file).getRootElement();
        } catch (DocumentException e) {
            throw new XMLParseException(e);
        }
    }

    /** @throws XMLParseException when the text is no well-formed XML */
    public static Element loadXMLDocumentFromString(String xml) {
        try {
            return DocumentHelper.parseText(xml).getRootElement();
        } catch (DocumentException e) {
            throw new XMLParseException(e);
        }
    }

    /** XML that could not be parsed; unchecked, as callers treat it like any other failure. */
    public static class XMLParseException extends RuntimeException {
        public XMLParseException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Parses an XML fragment into an element. A string that is no well-formed XML on its own is
     * wrapped in a div, so text with several top elements still loads.
     */
    public static Element convertStringToElement(String xml) {
        try {
            return loadXMLDocumentFromString(xml);
        } catch (XMLParseException e) {
            return loadXMLDocumentFromString("<div>" + xml + "</div>");
        }
    }

    /** The string as UTF-8 bytes to be read by a DOM or SAX parser. */
    public static ByteArrayInputStream createDOMFriendlyStream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** True for "true" (any case); a missing attribute is false. */
    public static boolean attributeValueAsBoolean(Element element, String attributeName) {
        return Boolean.parseBoolean(element.attributeValue(attributeName));
    }

    /** The attribute as a number; a missing or non-numeric attribute gives 0. */
    public static int attributeValueAsInt(Element element, String attributeName) {
        String value = element.attributeValue(attributeName);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The XML of all child nodes (text and elements) of the element, without the element itself. */
    public static String getChildrenAsString(Element element) {
        StringBuilder builder = new StringBuilder();
        for (Object node : element.content()) {
            builder.append(((Node) node).asXML());
        }
        return builder.toString();
    }

    /** The element just before this one among its parent's child elements, or null. */
    public static Element getPreviousSibling(Element element) {
        Element parent = element.getParent();
        if (parent == null)
            return null;
        List elements = parent.elements();
        int index = elements.indexOf(element);
        return index > 0 ? (Element) elements.get(index - 1) : null;
    }

    /** The element just after this one among its parent's child elements, or null. */
    public static Element getNextSibling(Element element) {
        Element parent = element.getParent();
        if (parent == null)
            return null;
        List elements = parent.elements();
        int index = elements.indexOf(element);
        return index >= 0 && index < elements.size() - 1 ? (Element) elements.get(index + 1) : null;
    }

    /** The text of the parent that comes before the given child. */
    public static String getText(Element parent, Element child) {
        StringBuilder builder = new StringBuilder();
        for (Object node : parent.content()) {
            if (node == child)
                break;
            if (((Node) node).getNodeType() == Node.TEXT_NODE)
                builder.append(((Node) node).getText());
        }
        return builder.toString();
    }

    /** Puts newElement into parent just before the child before (at the end when before isn't a child). */
    public static void insertBefore(Element parent, Element newElement, Element before) {
        if (newElement.getParent() != null || newElement.getDocument() != null)
            newElement = newElement.createCopy();
        List content = parent.content();
        int index = content.indexOf(before);
        if (index < 0)
            content.add(newElement);
        else
            content.add(index, newElement);
    }

    /** The version of an equipment element of a project (attributes major_version and version). */
    public static EquipmentVersionHandler getVersionFromPddElement(Element equipmentElement) {
        return getVersion(equipmentElement);
    }

    /** The version of an equipment element of a library file (attributes major_version and version). */
    public static EquipmentVersionHandler getVersionFromSalElement(Element equipmentElement) {
        return getVersion(equipmentElement);
    }

    /** Null when the element has no version attribute. */
    private static EquipmentVersionHandler getVersion(Element element) {
        String minor = element.attributeValue("version");
        if (minor == null)
            return null;
        return new EquipmentVersionHandler(element.attributeValue("major_version", ""), minor);
    }

    public static void saveElementToFile(Element element, String path, boolean prettyPrint) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            write(element, out, prettyPrint);
        }
    }

    /** Like saveElementToFile, but characters outside ASCII are written as numeric entities. */
    public static void saveElementAsDOMFriendlyToFile(Element element, String path, boolean prettyPrint)
            throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            OutputFormat format = prettyPrint ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(out, format);
            writer.setMaximumAllowedCharacter(127);
            writer.write(element.getDocument() != null ? (Object) element.getDocument() : element);
            writer.flush();
        }
    }

    public static ByteArrayOutputStream writeDocumentToByteStream(Document document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(document);
        writer.flush();
        return out;
    }

    private static void write(Element element, OutputStream out, boolean prettyPrint) throws IOException {
        OutputFormat format = prettyPrint ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(out, format);
        if (element.getDocument() != null)
            writer.write(element.getDocument());
        else
            writer.write(element);
        writer.flush();
    }

    /** The first child element, or null when there is none. */
    public static Element getFirstChild(Element element) {
        List<?> elements = element.elements();
        return elements.isEmpty() ? null : (Element) elements.get(0);
    }

    /** The element and its descendants whose local name is this, whatever their namespace, in document order. */
    public static List<Element> getElementsIgnoreNamespace(Element element, String localName) {
        List<Element> found = new java.util.ArrayList<Element>();
        collectIgnoreNamespace(element, localName, found);
        return found;
    }

    private static void collectIgnoreNamespace(Element element, String localName, List<Element> found) {
        if (localName.equals(element.getName()))
            found.add(element);
        for (Object child : element.elements())
            collectIgnoreNamespace((Element) child, localName, found);
    }

    /** The element's XML as UTF-8 bytes to be read by a DOM or SAX parser. */
    public static ByteArrayInputStream createDOMFriendlyStream(Element element) {
        return createDOMFriendlyStream(element.asXML());
    }
}
