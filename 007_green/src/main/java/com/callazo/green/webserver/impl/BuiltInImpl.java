/*
 * Adds nothing to WebExtensionImpl; it only gives a built-in extension the BuiltIn type.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.BuiltIn;

/**
 * Web extension for a built-in.
 */
public class BuiltInImpl extends WebExtensionImpl implements BuiltIn {
    public BuiltInImpl(Extension extension) {
        super(extension);
    }
}
