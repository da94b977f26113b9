package com.callazo.green.web.cjx.xml;

/**
 * The XML defining a data template is not well formed.
 */
public class XmlTemplateParseFailedException extends Exception {

    public XmlTemplateParseFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
