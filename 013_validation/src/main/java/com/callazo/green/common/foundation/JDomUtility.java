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
}
