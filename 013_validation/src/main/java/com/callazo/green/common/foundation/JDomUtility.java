package com.callazo.green.common.foundation;

import org.jdom.Element;

/**
 * Helpers for reading typed values from JDOM elements.
 */
public class JDomUtility {

    private JDomUtility() {
    }

    /**
     * @return the attribute as an int, or the default when the attribute is missing or is not a
     *         whole number.
     */
    public static int getAttributeAsInt(Element element, String attributeName, int defaultValue) {
        String value = element.getAttributeValue(attributeName);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the attribute as a boolean ("true" in any case is true, any other text false), or
     *         the default when the attribute is missing.
     */
    public static boolean getAttributeAsBoolean(Element element, String attributeName, boolean defaultValue) {
        String value = element.getAttributeValue(attributeName);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @return the attribute as a float, or the default when the attribute is missing or is not a
     *         number.
     */
    public static float getAttributeAsFloat(Element element, String attributeName, float defaultValue) {
        String value = element.getAttributeValue(attributeName);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the first child of the given name whose attribute has the given value, or null.
     */
    public static Element getChild(Element parent, String childName, String attributeName, String attributeValue) {
        for (Object child : parent.getChildren(childName)) {
            Element element = (Element) child;
            if (attributeValue.equals(element.getAttributeValue(attributeName))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Adds a child of the given name with one attribute to the parent.
     * @return the new child
     */
    public static Element addElement(Element parent, String childName, String attributeName, String attributeValue) {
        Element element = new Element(childName);
        element.setAttribute(attributeName, attributeValue);
        parent.addContent(element);
        return element;
    }
}
