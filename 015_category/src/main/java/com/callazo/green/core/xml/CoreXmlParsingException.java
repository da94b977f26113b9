package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;

/**
 * An XML file of the core (such as a report definition) cannot be parsed.
 */
public class CoreXmlParsingException extends CJException {
    public CoreXmlParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
