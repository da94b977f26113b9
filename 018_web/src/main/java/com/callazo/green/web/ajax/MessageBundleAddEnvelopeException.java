package com.callazo.green.web.ajax;

/**
 * A message could not be added to a bundle of replies.
 */
public class MessageBundleAddEnvelopeException extends Exception {

    public MessageBundleAddEnvelopeException(String message, Throwable cause) {
        super(message, cause);
    }
}
