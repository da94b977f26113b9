package com.callazo.green.webserver;

/**
 * The server has no web extension for the given extension.
 */
public class NoSuchWebExtensionException extends Exception {
    public NoSuchWebExtensionException(String message) {
        super(message);
    }
}
