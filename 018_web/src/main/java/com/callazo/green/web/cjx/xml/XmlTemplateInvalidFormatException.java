package com.callazo.green.web.cjx.xml;

/**
 * The XML defining a data template is well formed but not a DATA template.
 */
public class XmlTemplateInvalidFormatException extends Exception {

    public XmlTemplateInvalidFormatException(String message) {
        super(message);
    }
}
