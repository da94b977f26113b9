package com.callazo.salamander.common.transformer;

/**
 * An XSLT stylesheet could not be loaded or a transformation failed.
 */
public class BasicTransformerException extends Exception {

    public BasicTransformerException(String message) {
        super(message);
    }
}
