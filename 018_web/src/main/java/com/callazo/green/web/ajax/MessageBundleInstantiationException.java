package com.callazo.green.web.ajax;

/**
 * A bundle of messages a page sent could not be read.
 */
public class MessageBundleInstantiationException extends Exception {

    public MessageBundleInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
