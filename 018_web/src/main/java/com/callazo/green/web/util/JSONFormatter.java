package com.callazo.green.web.util;

/**
 * An object that writes itself as a JSON value (the common header's info items, for the page's
 * processHeaderChanges).
 */
public interface JSONFormatter {
    String toJSON();
}
