/*
 * Exposes a dom4j element as a flat name-to-value map for request classes. The constructor copies
 * the element's own attributes, then adds one entry per child element keyed by that child's id
 * attribute, so a child whose id equals an attribute name replaces that attribute's value.
 * Lookups, including the international variant, just read the map.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.tree.AbstractNode;

public class XmlPrimitiveParameters implements ParameterRequest {
    private static final CJTrace trace = new CJTrace(XmlPrimitiveParameters.class);

    /**
     * Hashtable rejects null keys and values, so a child without an id attribute makes put throw.
     */
    Hashtable<String, String> keyValuePairs = new Hashtable<String, String>();

    public XmlPrimitiveParameters(Element element) {
        // First create the hashtable containing the main attributes for the objects
        Iterator iter = element.attributeIterator();

        while (iter.hasNext()) {
            Attribute attr = (Attribute) iter.next();

            // Add the value
            keyValuePairs.put(attr.getName(), attr.getValue());
        }

        // Now process the contained elements if there are any.
        if (element.elements().size() > 0) {
            Iterator elementIter = element.elementIterator();

            while (elementIter.hasNext()) {
                Element elem = (Element) elementIter.next();

                processElement(elem);
            }
        }
    }

    private void processElement(Element elem) {
        // The ID is always the attribute with the name "id"
        String name = elem.attributeValue("id");

        if (trace.verbose) {
            trace.info("Processing element with id = " + name);
        }
        String value = null;

        // A null value is sent as a string holding one NUL character, since the table cannot hold
        // null; a child with no content maps to "".
        if ("true".equalsIgnoreCase(elem.attributeValue("isnull"))) {
            value = "\0";
        } else if (elem.content().isEmpty()) {
            value = "";
        } else {
            // Only the first content node is read, e.g. a child with id "a" and CDATA 12 maps "a"
            // to "12"; content that is not a node throws.
            Object obj = elem.content().get(0);
            if (!(obj instanceof AbstractNode)) {
                trace.error("invalid construction of XML parameter structure");
                throw new CJRuntimeException("invalid construction of XML parameter structure");
            }
            AbstractNode cdataObj = (AbstractNode) obj;
            value = cdataObj.getText();
        }

        if (value != null) {
            keyValuePairs.put(name, value);
        }
    }

    public String getParameter(String name) {
        if (trace.verbose) {
            trace.info("Getting parameter with id = " + name);
        }
        return keyValuePairs.get(name);
    }

    public String getInternationalParameter(String name) {
        return getParameter(name);
    }

    public Enumeration<String> getParameterNames() {
        if (trace.verbose) {
            trace.info("Getting parameter names");
        }
        // Hashtable key order is unspecified, which is why processParameters sorts the names.
        return keyValuePairs.keys();
    }

    /**
     * Rejoins the lines of the text, read back from its UTF-8 bytes, with '\n', so "a\r\nb"
     * becomes "a\nb" and an empty string gives null; read or close failures become CJException.
     */
    private String convertParameter(String test) throws CJException {
        String value = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(test.getBytes("UTF-8"))));
            value = reader.readLine();

            String part = null;
            while ((part = reader.readLine()) != null) {
                value += '\n' + part;
            }
        } catch (Exception e) {
            throw new CJException(e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                throw new CJException(ex.getMessage());
            }
        }

        return value;
    }
}
