package com.callazo.green.web.ajax.payload.dom;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Attribute and output helpers for the XML of messages.
 */
public class DomHelper {

    private DomHelper() {
    }

    /**
     * Sets the attribute, or removes it when the value is null.
     */
    public static void setAttributeRemoveIfNull(Element element, String name, String value) {
        if (value == null) {
            Attribute attribute = element.attribute(name);
            if (attribute != null) {
                element.remove(attribute);
            }
        } else {
            element.addAttribute(name, value);
        }
    }

    /**
     * @return the attribute's value, or null if the element has none (or is null)
     */
    public static String getAttributeValueNull(Element element, String name) {
        return element == null ? null : element.attributeValue(name);
    }

    /**
     * @return the attribute's value, or "" if the element has none (or is null)
     */
    public static String getAttributeValueEmptyString(Element element, String name) {
        String value = getAttributeValueNull(element, name);
        return value == null ? "" : value;
    }

    public static String asPrettyXml(Node node) {
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(node);
            writer.flush();
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
