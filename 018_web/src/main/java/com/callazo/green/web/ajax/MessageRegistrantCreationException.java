package com.callazo.green.web.ajax;

/**
 * A registrant (or the map of registrant names to classes) could not be made.
 */
public class MessageRegistrantCreationException extends Exception {

    public MessageRegistrantCreationException(String message) {
        super(message);
    }

    public MessageRegistrantCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
